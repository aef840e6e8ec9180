/*
 * Builds each ITunnel as a new DocanTunnel joining the given client and server socket wrappers.
 */
package jp.co.mivarix.proxy.pipeline;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.socket.ISocketWrapper;

/**
 * Tunnel生成クラス.
 */
public class TunnelFactory {

	public static ITunnel getDocanPipeline(ISocketWrapper clientWrapper,
			ISocketWrapper serverWrapper) throws HandleException {

		return new DocanTunnel(clientWrapper, serverWrapper);
	}
}
