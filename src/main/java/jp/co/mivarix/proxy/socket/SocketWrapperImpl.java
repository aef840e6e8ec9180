/*
 * Passes each ISocketWrapper call on to one java.net.Socket. Its close shuts both streams before
 * the socket and does nothing when the socket is null.
 */
package jp.co.mivarix.proxy.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * SocketWrapper実装。
 */
public class SocketWrapperImpl implements ISocketWrapper
{
	/**
	 * ラップ対象となるSocket。
	 */
	protected Socket theSocket;

	/**
	 * インスタンス化メソッド。
	 * @param socket ラップするSocket
	 */
	public SocketWrapperImpl(Socket socket) {
		this.theSocket = socket;
	}

	/* (非 Javadoc)
	 * @see jp.co.mivarix.proxy.socket.ISocketWrapper#close()
	 */
	@Override
	public void close() throws IOException {
		if (this.theSocket == null) return;
		
		try {
			// Closing either stream closes the socket itself, so the later getOutputStream call
			// may throw; each step's IOException is ignored so the final close still runs.
			this.theSocket.getInputStream().close();
		}
		catch (IOException e) {
		}

		try {
			this.theSocket.getOutputStream().close();
		}
		catch (IOException e) {
		}

		// On a socket that is already closed this is a no-op, so only errors from this last step
		// reach the caller.
		this.theSocket.close();
	}

	/* (非 Javadoc)
	 * @see jp.co.mivarix.proxy.socket.ISocketWrapper#getInputStream()
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		return this.theSocket.getInputStream();
	}

	/* (非 Javadoc)
	 * @see jp.co.mivarix.proxy.socket.ISocketWrapper#getOutputStream()
	 */
	@Override
	public OutputStream getOutputStream() throws IOException {
		return this.theSocket.getOutputStream();
	}

	/* (非 Javadoc)
	 * @see jp.co.mivarix.proxy.socket.ISocketWrapper#getRawSocket()
	 */
	@Override
	public Socket getRawSocket() {
		return this.theSocket;
	}

	/* (非 Javadoc)
	 * @see jp.co.mivarix.proxy.socket.ISocketWrapper#getRemoteSocketAddress()
	 */
	@Override
	public SocketAddress getRemoteSocketAddress() {
		return this.theSocket.getRemoteSocketAddress();
	}

	/* (非 Javadoc)
	 * @see jp.co.mivarix.proxy.socket.ISocketWrapper#getSoTimeout()
	 */
	@Override
	public int getSoTimeout() throws SocketException {
		// A value of 0 means reads wait with no limit.
		return this.theSocket.getSoTimeout();
	}

	/* (非 Javadoc)
	 * @see jp.co.mivarix.proxy.socket.ISocketWrapper#isClosed()
	 */
	@Override
	public boolean isClosed() {
		return this.theSocket.isClosed();
	}

	/* (非 Javadoc)
	 * @see jp.co.mivarix.proxy.socket.ISocketWrapper#isVPN()
	 */
	@Override
	public boolean isVPN() {
		// Always false here; no connection made through this class is marked as VPN.
		return false;
	}
	
	/* (非 Javadoc)
	 * @see jp.co.mivarix.proxy.socket.ISocketWrapper#setKeepAlive(boolean)
	 */
	@Override
	public void setKeepAlive(boolean keep_flag) throws SocketException {
		this.theSocket.setKeepAlive(keep_flag);
	}

	/* (非 Javadoc)
	 * @see jp.co.mivarix.proxy.socket.ISocketWrapper#setSoTimeout(int)
	 */
	@Override
	public void setSoTimeout(int timeout) throws SocketException {
		// Applies to reads on the input stream, which throw SocketTimeoutException after timeout
		// milliseconds; 0 removes the limit.
		this.theSocket.setSoTimeout(timeout);
	}
}
