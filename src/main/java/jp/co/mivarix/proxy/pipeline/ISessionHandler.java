/*
 * Session values shared across the pipeline: an AES key, AES IVs by index, and a code string.
 */
package jp.co.mivarix.proxy.pipeline;

public interface ISessionHandler {
	

	public byte[] getAESKey();
	
	public byte[] getAESIV(int idx);

	
	public void setAESKey(byte[] key);
	
	public void setAESIV(int idx, byte[] iv);

	public String getAmacheCode();
	
	public void setAmacheCode(String code);

}
