/*
 * Callback contract reporting a message that was sent (onSent), cancelled before it was sent,
 * as when the platform refuses the send (onCancelled), or failed (onFailed).
 */
package mbridge.csms.api;

/* MessageListener2 - callbacks for message events */
public interface MessageListener2 {
  void onSent(CsmsMessage message);
  void onCancelled(CsmsMessage message, String result);
  void onFailed(CsmsMessage message, String result);
}
