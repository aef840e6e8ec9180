/*
 * Hands every handler subclass the same PipelineSessionHandler, so all handlers read and write one
 * session.
 */
package jp.co.mivarix.proxy.pipeline;

public abstract class MessageHandlerBaseImpl implements IMessageHandler {

	private static final ISessionHandler session = new PipelineSessionHandler();
	
	protected synchronized static ISessionHandler getSession() {
		return session;
	}
	
}
