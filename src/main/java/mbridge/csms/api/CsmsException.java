/*
 * Thrown where a message store or a list selection cannot be read.
 */
package mbridge.csms.api;

public class CsmsException extends Exception {
    public CsmsException(String message) {
        super(message);
    }
}
