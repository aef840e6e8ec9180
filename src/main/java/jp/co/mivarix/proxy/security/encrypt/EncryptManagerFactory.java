package jp.co.mivarix.proxy.security.encrypt;

import jp.co.mivarix.proxy.exception.HandleException;

/**
 * EncryptManagerインスタンス取得をするファクトリのクラス
 */
public class EncryptManagerFactory
{
	/**
	 * ALGORITHM enum
	 */
	public enum ALGORITHM
	{
		/**
		 * The only constant. Its 128-bit size matches DEFAULT_KEYSIZE.
		 */
		ALGORITHM_AES_128
	}

	/**
	 * 新しい鍵とivで暗号化・復号化を行なうためのインスタンスを生成します。
	 * @param algorithm 使用するアルゴリズム
	 * @return EncryptManager
	 * @throws HandleException
	 */
	public static IEncryptManager getInstance(ALGORITHM algorithm) throws HandleException{
		switch (algorithm) {
		case ALGORITHM_AES_128:
			// Key and IV are both new and random. They must be read through getParameter to be
			// shared with the decrypting side.
			return new AESEncryptManager(128);
		default:
			break;
		}
		throw new HandleException("no such ALGORITHM");
	}

	/**
	 * パラメータで与えられた共有鍵を用いて暗号化・復号化を行うためのインスタンスを生成します。
	 * @param algorithm 使用するアルゴリズム
	 * @param rawkey 共有鍵
	 * @return EncryptManager
	 * @throws HandleException
	 */
	public static IEncryptManager getInstance(ALGORITHM algorithm, byte[] rawkey) throws HandleException {
		// The key is checked before the algorithm, so a null key reports the key error whatever
		// the algorithm.
		if (rawkey != null) {
			switch (algorithm) {
			case ALGORITHM_AES_128:
				// No IV is set here. It is chosen by the first encryption, or must be set before
				// decrypting.
				return new AESEncryptManager(rawkey);
			default:
				break;
			}
			throw new HandleException("no such ALGORITHM");
		}
		throw new HandleException("key must not be null.");
	}
	
	/**
	 * パラメータで与えられた共有鍵とivを用いて暗号化・復号化を行うためのインスタンスを生成します。
	 * @param algorithm 使用するアルゴリズム
	 * @param rawkey 共有鍵
	 * @param iv 共有iv
	 * @return EncryptManager
	 * @throws HandleException
	 */
	public static IEncryptManager getInstance(ALGORITHM algorithm, byte[] rawkey, byte[] iv) throws HandleException {
		// Both arrays are checked before the algorithm is looked at.
		if (rawkey == null) {
			throw new HandleException("key must not be null.");
		} else if (iv == null) {
			throw new HandleException("iv must not be null.");
		}
		switch (algorithm) {
		case ALGORITHM_AES_128:
			return new AESEncryptManager(rawkey, iv);
		default:
			break;
		}
		throw new HandleException("no such ALGORITHM");
	}
}
