package jp.co.velnelix.CloudAV;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * アカウント登録時に送るチェックサム
 */
final class Checksum {
	/**
	 * デバイスIDとパスワードを連結したUTF-8文字列のCRC32
	 */
	static long calculate(String deviceID, String password) {
		CRC32 crc = new CRC32();
		crc.update((deviceID + password).getBytes(StandardCharsets.UTF_8));
		return crc.getValue();
	}
}
