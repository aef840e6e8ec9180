/*
 * Relays traffic between a client-facing socket (src) and an upstream socket (dst) with two
 * SocketPipe threads, one per direction, each given its handler from the registered list. exec
 * runs on the caller's thread, polling every 5 ms until setStopRequest, and switches both sockets
 * to TLS whenever sslRequested becomes true. changeToSSL wraps src as the TLS server side and dst
 * as the TLS client side for host, then points both pipes at the new streams. On exit exec closes
 * pipes and sockets.
 */
package jp.co.mivarix.proxy.pipeline;

import java.io.IOException;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

import jp.co.mivarix.proxy.AmxProxy;
import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.log.Log;
import jp.co.mivarix.proxy.socket.ISocketWrapper;
import jp.co.mivarix.proxy.socket.SocketWrapperImpl;
import jp.co.mivarix.proxy.ssl.AmacheHandshakeCompletedListener;

public class DocanTunnel implements ITunnel {
	
	
	enum SSLState {
		INITIAL
		, CONNECT_DETECTED, CONNECT_ACCEPTED
		, SSL, NON_SSL
	}
	
	enum SocketState {
		WAIT_HEADER, HEADER_DONE
		, WAIT_BODY, BODY_DONE
	}
	
	protected static final int BUFFER_SIZE = 8 * 1024;
	
	/**
	 * Volatile because setStopRequest and exec's loop may run on different threads.
	 */
	private volatile boolean stopRequested 	= false;
	
	/**
	 * Polled by exec; true makes exec call changeToSSL, which resets it to false.
	 */
	protected volatile boolean sslRequested = false;
	
	private ISocketWrapper src;
	private ISocketWrapper dst;
	
	private SocketPipe reqPipe = null;
	private SocketPipe resPipe = null;

	private ArrayList<IMessageHandler> handlers = null;

	private boolean socketClosed = false;

	DocanTunnel(ISocketWrapper src, ISocketWrapper dst) {
		this.src = src;
		this.dst = dst;

		Log.debug("connected=" + isConnected());
	}
	
	protected volatile SSLState state = SSLState.INITIAL;
	
	/**
	 * Target host, possibly with ":port"; must be set before changeToSSL, since the upstream wrap
	 * calls host.replaceFirst.
	 */
	protected String host = null;
	
	/**
	 * Clearing sslRequested first keeps exec from calling this again on its next pass; any wrap or
	 * reset failure becomes HandleException and ends exec.
	 */
	protected void changeToSSL() throws HandleException {
		Log.debug("changeToSSL.");
		
		sslRequested = false;
		
		Socket srcRawSocket = src.getRawSocket();
		try {
			src = new SocketWrapperImpl(createSSLSocketFromPlainSocket(
					true, srcRawSocket));
		} catch (NoSuchAlgorithmException e) {
			Log.error("Exception on creating SSL Socket", e);
			throw new HandleException(e);
		} catch (IOException e) {
			Log.error("Exception on creating SSL Socket", e);
			throw new HandleException(e);
		} 
		Log.debug("src socket changed.");
		
		Socket dstRawSocket = dst.getRawSocket();
		try {
			dst = new SocketWrapperImpl(createSSLSocketFromPlainSocket(false,
					dstRawSocket));
		} catch (NoSuchAlgorithmException e) {
			Log.error("Exception on creating SSL Socket", e);
			throw new HandleException(e);
		} catch (IOException e) {
			Log.error("Exception on creating SSL Socket", e);
			throw new HandleException(e);
		} 
		Log.debug("dst socket changed. reset streams on pipes...");
		
		try {
			reqPipe.resetStreams(src.getInputStream(), dst.getOutputStream());
			resPipe.resetStreams(dst.getInputStream(), src.getOutputStream());
		} catch (IOException e) {
			Log.error("error on reset streams on pipe", e);
			throw new HandleException(e);
		} 
		
		this.state = SSLState.SSL;
		Log.debug("done.");
	}
	
	protected SSLSocket createSSLSocketFromPlainSocket(boolean asServer,
			Socket plainSocket)
			throws IOException,
			NoSuchAlgorithmException, HandleException {
		SSLContext sslc = SSLContext.getDefault();
		// 上流側は CONNECT 先のホスト名 (ポートを除く) で接続し、証明書をそのホスト名で確かめる
		String peerHost = asServer ? null : host.replaceFirst(":\\d+$", "");
		
		// For host "example.com:443" peerHost is "example.com"; the src side passes null and so
		// skips the verify step below.
		SSLSocket sslsocket = (SSLSocket) sslc.getSocketFactory().createSocket(
				plainSocket, peerHost, plainSocket.getPort(), false);

		AmacheHandshakeCompletedListener clientListener =
				new AmacheHandshakeCompletedListener();
		
		sslsocket.addHandshakeCompletedListener(clientListener);
		sslsocket.setUseClientMode(!asServer);
		sslsocket.startHandshake();
		// Waits in 10 ms steps until the listener reports completion, with no time limit.
		while (!clientListener.isHandshakeCompleted()) {
			try {
				Log.debug("waiting clientListner...");
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		if (peerHost != null) {
			// Throws SSLException when the upstream certificate does not match peerHost, which
			// changeToSSL turns into HandleException.
			SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(peerHost, sslsocket);
		}
		Log.debug("SSL session created with " + sslsocket.getSession().getPeerHost());
		
		return sslsocket;
	}
	
	
	@Override
	public void exec() throws HandleException {
		if (src == null || dst == null) {
			return;
		}
		

		IMessageHandler request = null;
		IMessageHandler response = null;
		// Handlers are picked by HANDLER ordinal; a short list or other failure is logged and
		// leaves the missing handlers null.
		if (handlers != null) {
			try {
				request = handlers.get(AmxProxy.HANDLER.REQUEST_HANDLER.ordinal());
				response = handlers.get(AmxProxy.HANDLER.RESPONSE_HANDLER.ordinal());
			} catch (Exception e) {
				Log.error("exception on getting registered handler.", e);
			}
		}
		
		try {
			reqPipe = new SocketPipe(true, this,
					src.getInputStream(), dst.getOutputStream(), request);
			resPipe = new SocketPipe(false, this,
					dst.getInputStream(), src.getOutputStream(), response);
			
			Thread t1 = new Thread(reqPipe);
			Thread t2 = new Thread(resPipe);

			t1.start();
			t2.start();
			
			while (!stopRequested) {
				
				if (sslRequested) {
					changeToSSL();
				}
				
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
			}
			
			reqPipe.stopRequested = true;
			resPipe.stopRequested = true;

		} catch (IOException e) {
			Log.error("error on pipe handling.", e);
		} finally {
			if (reqPipe != null) {
				reqPipe.close();
			}
			if (resPipe != null) {
				resPipe.close();
			}
			try {
				src.close();
			} catch (IOException e) {
			}
			src = null;
			try {
				dst.close();
			} catch (IOException e) {
			}
			dst = null;
			// A session AES key being present switches the proxy to AMACHE_DIRECT_MODE after this
			// tunnel closes.
			if (MessageHandlerBaseImpl.getSession().getAESKey() != null) {
				AmxProxy.switchMode(AmxProxy.MODE.AMACHE_DIRECT_MODE);
			}

		}
	}
	
	@Override
	public boolean isConnected() {
		// After setSocketClosed(true) this stays false; otherwise both wrappers and raw sockets
		// must exist and be open. The catch covers src or dst being nulled mid-check by exec's
		// finally block, giving false.
		if (socketClosed) {
			return false;
		} else {
			boolean ret = false;
			try {
				ret = 
						src != null &&
						dst !=null &&
						src.getRawSocket() != null &&
						dst.getRawSocket() !=null &&
						!src.getRawSocket().isClosed() &&
						!dst.getRawSocket().isClosed();
			} catch (NullPointerException e) {
			}
			return ret;
		}
	}
	
	@Override
	public void setHandler(ArrayList<IMessageHandler> handler) {
		this.handlers = handler;
	}
	
	public void setSocketClosed(boolean socketClosed) {
		this.socketClosed = socketClosed;
	}
	
	@Override
	public void setStopRequest() {
		this.stopRequested = true;
		// Pipes exist only once exec has created them, so an earlier stop sets only this tunnel's
		// flag.
		if (reqPipe != null) {
			reqPipe.stopRequested = true;
		}
		if (resPipe != null) {
			resPipe.stopRequested = true;
		}

	}
	
}
