/*
 * Defines the checked exception used throughout the proxy code, with the four standard constructor
 * forms of Exception.
 */
package jp.co.mivarix.proxy.exception;

/**
 * プロクシのスレッドがハンドルしている例外
 * 
 */
public class HandleException extends Exception {

	public HandleException() {
		super();
	}

	public HandleException(String detailMessage) {
		super(detailMessage);
	}

	public HandleException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public HandleException(Throwable throwable) {
		super(throwable);
	}

}
