/*
 * Contract for a two-socket tunnel: handlers are set, exec runs it, setStopRequest ends it,
 * isConnected reports state.
 */
package jp.co.mivarix.proxy.pipeline;

import java.util.ArrayList;

import jp.co.mivarix.proxy.exception.HandleException;

public interface ITunnel {

	public abstract void exec() throws HandleException;

	public abstract boolean isConnected();

	public abstract void setHandler(ArrayList<IMessageHandler> handlers);
	
	public abstract void setStopRequest();

}
