/*
 * Encrypts and decrypts byte arrays with AES, and turns hex text into bytes. Each method builds a
 * fresh key spec and Cipher, so calls share nothing. The key must be a length AES accepts (16, 24
 * or 32 bytes), or init throws InvalidKeyException.
 */
package jp.co.sollevel.miraitb.tools;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtil {

	/**
	 * Uses the plain "AES" transformation, whose mode and padding are the provider's defaults. It
	 * pairs with the two-argument encrypt, not with the CBC one.
	 */
	public static byte[] decrypt(byte[] key, byte[] data)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {
		SecretKeySpec rkey = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, rkey);
		byte[] decodData = cipher.doFinal(data);
		return decodData;
	}

	public static byte[] encrypt(byte[] key, byte[] data)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		SecretKeySpec rkey = new SecretKeySpec(key, "AES");
		System.out.println(rkey);
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, rkey);
		byte[] encData = cipher.doFinal(data);
		return encData;
	}

	/**
	 * Uses CBC with PKCS5 padding, and initVec must be 16 bytes. The result holds only ciphertext,
	 * so the IV must be kept separately to decrypt it.
	 */
	public static byte[] encrypt(byte[] key, byte[] initVec, byte[] data)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
			InvalidAlgorithmParameterException {
		SecretKeySpec rkey = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, rkey, new IvParameterSpec(initVec));
		byte[] encData = cipher.doFinal(data);
		return encData;
	}

	/**
	 * Null or odd-length input gives null. Each pair of hex digits becomes one byte, so "0aff"
	 * gives {10, -1}. A pair that is not hex throws NumberFormatException.
	 */
	public static byte[] hex2bin(String hex) {

		byte[] ret = null;

		if (hex != null && (hex.length() % 2) == 0) {

			ret = new byte[hex.length() / 2];

			for (int i = 0; i < ret.length; i++) {
				ret[i] = (byte) Integer.parseInt(hex.substring(i * 2, (i + 1)
						* 2), 16);
			}
		}

		return ret;
	}
}
