package jp.co.mivarix.proxy.http;

import jp.co.mivarix.proxy.exception.HandleException;

/**
 * プロトコルデータを保持する役割を担う
 * このインターフェース1つで Request / Response を網羅する
 * 
 */
public interface IHttpMessage {

	/**
	 * プロトコルボディのバイト配列を取得する
	 * 
	 * @return
	 */
	public byte[] getProtocolBody() throws HandleException;

	/**
	 * プロトコルヘッダを取得する
	 * 
	 * @return
	 */
	public String getProtocolHeader() throws HandleException;

	/**
	 * プロトコルボディをセットする
	 * 
	 * @param protocolBody
	 * @throws HandleException
	 */
	public void setProtocolBody(byte[] protocolBody) throws HandleException;

	/**
	 * プロトコルヘッダをセットする
	 * 
	 * @param protocolHeader
	 */
	public void setProtocolHeader(String protocolHeader) throws HandleException;

}
