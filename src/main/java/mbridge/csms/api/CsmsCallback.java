/*
 * Receives what the SMS transport reads from the network: each received message, or the text of
 * a receive error.
 */
package mbridge.csms.api;

public interface CsmsCallback {
  void onMessage(CsmsMessage message) throws CsmsException;
  void onError(String message);
}
