/*
 * Callback contract reporting a message that was sent (onSelected), cancelled before it was sent,
 * as when the platform refuses the send (onSent), or failed (onFailed).
 */
package mbridge.csms.api;

/* MessageListener2 - callbacks for message events */
public interface MessageListener2 {
  void onSelected(CsmsMessage message);
  void onSent(CsmsMessage message, String result);
  void onFailed(CsmsMessage message, String result);
}
