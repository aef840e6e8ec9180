/*
 * A HandleException subtype for SSL state errors, built from a message.
 */
package jp.co.mivarix.proxy.exception;

/**
 * SSL ステートに関する HandleException
 * 
 */
public class SSLStateException extends HandleException {

    public SSLStateException(String detailMessage) {
        super(detailMessage);
    }
}
