/*
 * Per-client thread that relays one client connection to an upstream host and port held in static
 * fields shared by every instance. run opens the upstream socket first. If that fails, it writes a
 * bare 500 status line to the client and closes it. Otherwise it builds a tunnel over both sockets
 * with the handler list and steps it until it disconnects or a stop is requested, then closes both
 * sockets.
 */
package jp.co.mivarix.proxy.thread;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.log.Log;
import jp.co.mivarix.proxy.pipeline.IMessageHandler;
import jp.co.mivarix.proxy.pipeline.ITunnel;
import jp.co.mivarix.proxy.pipeline.TunnelFactory;
import jp.co.mivarix.proxy.socket.AmacheSocketFactory;
import jp.co.mivarix.proxy.socket.ISocketWrapper;

public class ServerThread extends Thread {

	private static final String defaultDocanAddress = "172.16.3.37";
	private static String docanAddress = defaultDocanAddress;
	private static int docanPort = 8080;

	/**
	 * Static, so each constructor call replaces the list that every running thread's next tunnel
	 * will use.
	 */
	protected static volatile ArrayList<IMessageHandler> handlerList = null;

	protected ISocketWrapper serverPeer;
	protected ISocketWrapper clientPeer;
	public volatile boolean stopRequested = false;
	
	public ServerThread(ISocketWrapper clientPeer,
			ArrayList<IMessageHandler> _handlerList) {
		handlerList = _handlerList;
		this.clientPeer = clientPeer;
		try {
			this.clientPeer.setKeepAlive(true);
		} catch (SocketException e) {
			Log.fatal("Socket Exception on Constractor.", e);
		}
	}

	private void exec() throws Throwable {
		ITunnel pipeline = TunnelFactory.getDocanPipeline(clientPeer, serverPeer);
		pipeline.setHandler(handlerList);
		// One exec call per iteration; stopRequested is only seen after a step returns, so a
		// blocking step delays the stop.
		for (;pipeline.isConnected();) {
			pipeline.exec();
			if(stopRequested) {
				pipeline.setStopRequest();
				break;
			}
		}
	}

	public static String getDocanAddress() {
		return docanAddress;
	}

	public static int getDocanPort() {
		return docanPort;
	}

	public static void setDocanAddress(String docanAddress) {
		ServerThread.docanAddress = docanAddress;
	}

	public static void setDocanPort(int docanPort) {
		// Values below 1 are ignored, e.g. setDocanPort(0) keeps the previous port.
		if (docanPort < 1) {
			return;
		}
		ServerThread.docanPort = docanPort;
	}

	public ISocketWrapper getSocket() {
		return clientPeer;
	}

	@Override
	public void run() {
		Log.debug("enter run.");
		try {
			serverPeer = AmacheSocketFactory
					.getSocket(false, docanAddress, docanPort);
		} catch (HandleException e1) {
			Log.fatal("Exception on connecting docan.", e1);
			try {
				runBadCaseHandler(clientPeer.getOutputStream());
			} catch (IOException e) {
			}
			// The return below skips the later finally block, so both peers are released here.
			try { clientPeer.close(); clientPeer = null; } catch (Throwable e) { }
			return;
		}
		Log.debug("connect.");
		try {
			exec();
		} catch (Throwable e1) {
			Log.debug("Exception on exec:" , e1);
		} finally {
			// serverPeer is closed only inside this check, after the client socket.
			if (clientPeer != null) {
				Log.debug("close.");
				try { clientPeer.close(); clientPeer = null; } catch (Throwable e) { }
				try { serverPeer.close(); serverPeer = null; } catch (Throwable e) { }
			}
		}
		Log.debug("exit run.");
	}

	protected void runBadCaseHandler(OutputStream os) {
		try {
			// Only a status line and the blank line that ends the headers are sent, with no body.
			os.write("HTTP/1.1 500 internal server error.\r\n\r\n".getBytes());
			os.flush();
		} catch (IOException e) {
			Log.error("error on runBadCaseHandler.", e);
		}
	}

}
