/*
 * Abstracts a listening socket whose accept blocks for the next connection and returns it wrapped.
 */
package jp.co.mivarix.proxy.socket;

import jp.co.mivarix.proxy.exception.HandleException;

public interface IServerSocketWrapper
{
	/**
	 * ソケットで受け付け、ISocketWrapperを返します。
	 * @return acceptされたISocketWrapper
	 */
	public ISocketWrapper accept() throws HandleException;
}
