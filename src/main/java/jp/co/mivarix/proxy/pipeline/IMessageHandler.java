/*
 * Callbacks DocanTunnel hands to each SocketPipe: one after a header, one before body download.
 */
package jp.co.mivarix.proxy.pipeline;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.http.IHttpMessageHelper;

public interface IMessageHandler {

	void onHeaderComplete(IHttpMessageHelper h) throws HandleException;

	
	boolean onBeforeBodyDownload() throws HandleException;
	
}
