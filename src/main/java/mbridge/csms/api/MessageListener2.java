/*
 * Callback contract reporting a message's selection, successful send or failure.
 */
package mbridge.csms.api;

/* MessageListener2 - callbacks for message events */
public interface MessageListener2 {
  void onSelected(CsmsMessage message);
  void onSent(CsmsMessage message, String result);
  void onFailed(CsmsMessage message, String result);
}
