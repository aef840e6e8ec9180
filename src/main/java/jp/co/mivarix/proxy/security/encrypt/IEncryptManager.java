package jp.co.mivarix.proxy.security.encrypt;

import jp.co.mivarix.proxy.exception.HandleException;

/**
 * Implementations keep one key and IV as mutable state. getParameter and setParameter exchange
 * them as byte arrays so a peer can use the same values.
 */
public interface IEncryptManager
{
	/**
	 * パラメータタイプ
	 */
	public enum ParamType
	{
		/**
		 * Byte配列のiv
		 */
		PARAM_IV,
		
		/**
		 * Byte配列の共有鍵
		 */
		PARAM_KEY
	}

	/**
	 * 新しいiv情報を生成して返します。
	 * 
	 * @return 暗号化アルゴリズムに基づいたiv情報
	 */
	public byte[] buildIV();

	/**
	 * バイト列(byte)で構成された暗号化データを復号化します。
	 * 
	 * @param object バイト列
	 * @return byte(s)
	 * @throws HandleException
	 */
	public byte[] decrypt(byte[] object) throws HandleException;

	/**
	 * バイト列(byte)で構成されたデータを暗号化します。
	 * 
	 * @param object バイト列
	 * @return byte(s)
	 * @throws HandleException
	 */
	public byte[] encrypt(byte[] object) throws HandleException;
	
	/**
	 * 目的のパラメータを取得します。
	 * @param pt　取得するパラメータのタイプ
	 * @return byte配列
	 */
	public byte[] getParameter(ParamType pt);
	
	/**
	 * 指定したタイプのパラメータをセットします。
	 * @param pt セットするパラメータのタイプ
	 * @param value 配置したいパラメータ
	 */
	public void setParameter(ParamType pt, byte[] value);
}
