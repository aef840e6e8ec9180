/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding. Each instance keeps
 * one key and one IV, and every encrypt and decrypt call reuses them. The constructors, setKey,
 * setIv and setParameter supply these values; makeCipher fills in a fresh 128-bit key when none is
 * held and, when encrypting without an IV, keeps the IV the cipher picked. Both encrypt and
 * decrypt go through doFinal, which builds a new Cipher per call and turns the checked JCE
 * exceptions into HandleException. Because key and IV stay fixed, encrypting the same bytes twice
 * yields the same ciphertext, and the peer needs both values from getParameter to decrypt.
 */
package jp.co.mivarix.proxy.security.encrypt;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.log.Log;

public class AESEncryptManager implements IEncryptManager
{
	/**
	 * 暗号鍵の生成方法を選ぶ文字マップ（空なら KeyGenerator、空でなければ SecureRandom の全範囲のバイト）。
	 */
	private static final String keymapStr = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_";
	
	/**
	 * 鍵生成用の文字マップ
	 */
	private static final byte[] keyMap = keymapStr.getBytes();
	
	/**
	 * デフォルトの鍵長
	 */
	private static final int DEFAULT_KEYSIZE = 128;

	/**
	 * KEY
	 */
	private Key f_key = null;
	
	/**
	 * IV
	 */
	private byte[] f_iv = null;

	/**
	 * コンストラクタ
	 * 
	 * @param keysize
	 */
	public AESEncryptManager(int keysize) {
		// The key is keysize/8 random bytes; buildIV already stores the IV itself, and this
		// assignment stores it again.
		this.f_key = this.generateKey(keysize);
		this.f_iv = this.buildIV();
	}

	
	/**
	 * コンストラクタ
	 * 
	 * @param raw_key
	 */
	public AESEncryptManager(byte[] raw_key) {
		// No IV is set here, so the first encrypt lets the cipher choose one and stores it;
		// decrypting needs an IV given through setIv or setParameter first.
		this.f_key = new SecretKeySpec(raw_key, "AES");
	}

	public AESEncryptManager(byte[] raw_key, byte[] iv) {
		this.f_key = new SecretKeySpec(raw_key, "AES");
		// Copied so that later changes to the caller's array do not alter the IV used here.
		this.f_iv = iv.clone();
	}

	/**
	 * ログ出力デバッグ用
	 */
	private void LogKeyIV() {
		StringBuffer sbuf = new StringBuffer();
		for (int i = 0; i < f_iv.length; i++) {
			// Each byte is printed as hex without zero padding, e.g. 0x0a prints "a" while 0xab
			// prints "ab", so a 16-byte IV can log fewer than 32 digits.
			sbuf.append(Integer.toHexString(f_iv[i] & 0xff));
		}
		Log.debug("iv=" + sbuf.toString());
	}

	/**
	 * 暗号化・復号化を行う。
	 * 
	 * @param object
	 * @param mode
	 * @return
	 * @throws HandleException
	 */
	private byte[] doFinal(byte[] object, int mode) throws HandleException {
		Cipher cipher;

		try {
			// makeCipher may also fill in a missing key or IV on this instance, so this call can
			// change what getKey and getIv return afterwards.
			cipher = this.makeCipher(mode);
		}
		catch (InvalidKeyException e) {
			Log.fatal("!!!!JAVA ENCRYPT ALGORITHM NOT FOUND!!!! MUST BE RE-COMPILED WITH PROPER PARAMETERS!", e);
			throw new HandleException(e);
		}
		catch (NoSuchAlgorithmException e) {
			Log.fatal("!!!!JAVA ENCRYPT ALGORITHM NOT FOUND!!!! MUST BE RE-COMPILED WITH PROPER PARAMETERS!", e);
			throw new HandleException(e);
		}
		catch (NoSuchPaddingException e) {
			Log.fatal("!!!!JAVA ENCRYPT ALGORITHM NOT FOUND!!!! MUST BE RE-COMPILED WITH PROPER PARAMETERS!", e);
			throw new HandleException(e);
		}
		catch (InvalidAlgorithmParameterException e) {
			Log.fatal("!!!!JAVA ENCRYPT ALGORITHM NOT FOUND!!!! MUST BE RE-COMPILED WITH PROPER PARAMETERS!", e);
			throw new HandleException(e);
		}

		// Runs only after makeCipher returned a cipher, and in those paths f_iv has been set.
		LogKeyIV();

		try {
			// Works on the whole array in one step: encrypting pads to a multiple of 16 bytes,
			// e.g. 20 bytes in give 32 out; decrypting a length that is not a multiple of 16, or
			// data with bad padding, ends in HandleException.
			byte[] out = cipher.doFinal(object);
			return out;
		}
		catch (IllegalBlockSizeException e) {
			Log.error("error on encrypt/decrypt.", e);
			throw new HandleException(e);
		}
		catch (BadPaddingException e) {
			Log.error("error on encrypt/decrypt.", e);
			throw new HandleException(e);
		}
	}

	/**
	 * ランダムなKey長のByteを生成します（各バイトは 0～255 の全範囲）。
	 * 
	 * @param size 鍵長
	 * @return Key長のByte
	 */
	private byte[] generateRandomBytes(int size) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		Random r = new SecureRandom();
		// sizeはビット数として扱う
		for (int i = 0; i < size / 8; i++) {
			// nextInt(256) returns 0 to 255 and write keeps the low 8 bits, so every byte value
			// can occur.
			bout.write(r.nextInt(256));
		}

		return bout.toByteArray();
	}

	/**
	 * 暗号化・復号化のための暗号を生成します。
	 * <br>この時、すべてのパラメータが復号化・暗号化時に同一である必要があります。
	 * 
	 * @param mode ENCRYPT_MODE or DECRYPT_MODE
	 * @return Cipher の実体
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 */
	private Cipher makeCipher(int mode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {

		// A key cleared by setKey(null) is replaced here with a new 128-bit key, which is not the
		// key behind any earlier ciphertext.
		if (this.f_key == null) {
			this.f_key = this.generateKey(DEFAULT_KEYSIZE);
		}
		
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		
		if (f_iv != null) {
			IvParameterSpec ivSpec = new IvParameterSpec(this.f_iv);
			cipher.init(mode, this.f_key, ivSpec);
		} else {
			// Without an IV the provider picks a random one when encrypting; storing it keeps
			// later calls on the same IV and lets getIv hand it to the peer.
			cipher.init(mode, this.f_key);
			this.f_iv = cipher.getIV();	// IV未設定時はCipherが生成したIVを保持する
		}

		return cipher;
	}

	/*
	 * (非 Javadoc)
	 * @see jp.co.mivarix.proxy.security.encrypt.IEncryptManager#buildIV()
	 */
	@Override
	public byte[] buildIV() {
		byte[] iv = null;
		try {
			// A throwaway cipher with its own temporary key is initialized only to obtain a
			// provider-generated 16-byte IV; that key is then discarded.
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			Key aes = this.generateKey(DEFAULT_KEYSIZE);
			c.init(Cipher.ENCRYPT_MODE, aes);
			iv = c.getIV();
		}
		catch (Exception e) {
			Log.fatal("error on building new IV with AES cipher. MUST BE RE-COMPILED WITH PROPER AES PARAMETERS!", e);
		}

		// The instance keeps its own copy, so the caller may change the returned array without
		// affecting this object.
		this.f_iv = iv.clone();
		
		return iv;
	}

	/*
	 * (非 Javadoc)
	 * @see jp.co.mivarix.proxy.security.encrypt.IEncryptManager#decrypt(byte[])
	 */
	@Override
	public byte[] decrypt(byte[] object) throws HandleException {
		return this.doFinal(object, Cipher.DECRYPT_MODE);
	}

	/*
	 * (非 Javadoc)
	 * @see jp.co.mivarix.proxy.security.encrypt.IEncryptManager#encrypt(byte[])
	 */
	@Override
	public byte[] encrypt(byte[] object) throws HandleException {
		return this.doFinal(object, Cipher.ENCRYPT_MODE);
	}

	/**
	 * 暗号化・復号化に使用する鍵を生成します。
	 * <br>この時、すべてのパラメータが復号化・暗号化時に同一である必要があります。
	 * @param digitsize 鍵長
	 * @return AES key
	 */
	protected Key generateKey(int digitsize) {
		Key key = null;
		// keyMap is built from a non-empty constant, so this check always sends generation to the
		// random-bytes path below.
		if (this.keyMap.length == 0) {
			key = this.generateKey_withApi(digitsize);
		} else {
			byte[] rawKey = this.generateRandomBytes(digitsize);
			key = new SecretKeySpec(rawKey, "AES");
		}
		return key;
	}

	/**
	 * 暗号化・復号化に使用する鍵を生成します。
	 * <br>APIを使用してOS依存のランダム値を利用して鍵を生成するため、復号化のためには生成されたKeyとIVが必要になります。
	 * @param digitsize 鍵長
	 * @return AES key
	 */
	@SuppressLint("TrulyRandom")
	protected Key generateKey_withApi(int digitsize) {
		try {
			KeyGenerator gen = KeyGenerator.getInstance("AES");
			// SHA1PRNG seeds the generator; if AES or SHA1PRNG is unavailable, the method logs and
			// returns null.
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			gen.init(digitsize, sr);

			// AES鍵を生成
			Key key = gen.generateKey();

			return key;
		}
		catch (NoSuchAlgorithmException e) {
			Log.fatal("!!!!JAVA ENCRYPT ALGORITHM NOT FOUND!!!! MUST BE RE-COMPILED WITH PROPER PARAMETERS!", e);
		}

		return null;
	}

	/**
	 * ivを取得します。
	 * @return iv
	 */
	public byte[] getIv() {
		// Returns the held array itself, not a copy, and null until an IV has been set or
		// generated.
		return this.f_iv;
	}

	/**
	 * keyを取得します。
	 * @return key
	 */
	public byte[] getKey() {
		// Raw key bytes, 16 of them for the default 128-bit key.
		return this.f_key.getEncoded();
	}

	/* (非 Javadoc)
	 * @see jp.co.mivarix.proxy.security.encrypt.IEncryptManager#getParameter(jp.co.mivarix.proxy.security.encrypt.IEncryptManager.ParamType)
	 */
	@Override
	public byte[] getParameter(ParamType pt) {
		byte[] retVal = null;
		
		// Types not listed fall to the default branch and yield null.
		switch (pt) {
		case PARAM_IV:
			retVal = this.getIv();
			break;
		case PARAM_KEY:
			retVal = this.getKey();
			break;
		default:
			Log.info("invalid ParamType. do nothing.");
			break;
		}

		return retVal;
	}

	/**
	 * ivの値をセットします。
	 * @param iv パラメータとして利用されるiv
	 */
	public void setIv(byte[] iv) {
		if (iv == null) {
			// With the IV cleared, the next encrypt uses a cipher-chosen IV and stores it.
			this.f_iv = null;
		} else {
			this.f_iv = iv.clone();
		}
	}
	
	/**
	 * keyの値をセットします。
	 * @param key パラメータとして利用されるkey
	 */
	public void setKey(byte[] key) {
		if (key == null) {
			this.f_key = null;
		} else {
			// AES accepts only 16, 24 or 32 bytes; other lengths are taken here but fail when
			// makeCipher initializes the cipher, and that failure surfaces as HandleException.
			this.f_key = new SecretKeySpec(key, "AES");
		}
	}

	/* (非 Javadoc)
	 * @see jp.co.mivarix.proxy.security.encrypt.IEncryptManager#setParameter(jp.co.mivarix.proxy.security.encrypt.IEncryptManager.ParamType, byte[])
	 */
	@Override
	public void setParameter(ParamType pt, byte[] value) {
		switch (pt) {
		case PARAM_IV:
			this.setIv(value);
			break;
		case PARAM_KEY:
			this.setKey(value);
			break;
		default:
			Log.info("invalid ParamType. do nothing.");
			break;
		}
	}
}
