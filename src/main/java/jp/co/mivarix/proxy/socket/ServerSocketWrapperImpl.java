/*
 * Adapts a bound ServerSocket to IServerSocketWrapper and wraps each accepted socket in
 * SocketWrapperImpl.
 */
package jp.co.mivarix.proxy.socket;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import jp.co.mivarix.proxy.exception.HandleException;

/**
 * ServerSocketWrapper の実装。
 */
public class ServerSocketWrapperImpl implements IServerSocketWrapper
{
	/**
	 * ServerSocketのラップ。
	 */
	protected ServerSocket ssoc = null;

	/**
	 * インスタンス化メソッド。
	 * @param ssoc ラップするServerSocket
	 */
	public ServerSocketWrapperImpl(ServerSocket ssoc) {
		super();
		this.ssoc = ssoc;
	}

	/**
	 * 実装:IServerSocketWrapper
	 * 
	 * @throws HandleException
	 */
	@Override
	public ISocketWrapper accept() throws HandleException {
		Socket socket;
		try {
			// Blocks until a connection arrives; closing ssoc from another thread makes this
			// throw, and the error becomes HandleException.
			socket = this.ssoc.accept();
		}
		catch (IOException e) {
			throw new HandleException(e);
		}

		return new SocketWrapperImpl(socket);
	}
}
