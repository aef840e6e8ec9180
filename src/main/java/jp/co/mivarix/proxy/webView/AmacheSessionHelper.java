/*
 * Message handler that declines body download and ignores completed headers. It exposes the
 * session held by MessageHandlerBaseImpl through a static accessor that AmxWebViewClient uses when
 * answering authentication requests.
 */
package jp.co.mivarix.proxy.webView;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.http.IHttpMessageHelper;
import jp.co.mivarix.proxy.pipeline.ISessionHandler;
import jp.co.mivarix.proxy.pipeline.MessageHandlerBaseImpl;

public class AmacheSessionHelper extends MessageHandlerBaseImpl {

	@Override
	public boolean onBeforeBodyDownload() throws HandleException {
		return false;
	}

	@Override
	public void onHeaderComplete(IHttpMessageHelper resp) throws HandleException {
	}

	public static ISessionHandler getSession() {
		return MessageHandlerBaseImpl.getSession();
	}

}
