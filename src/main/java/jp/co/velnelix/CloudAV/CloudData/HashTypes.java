/*
 * Integer codes named for three hash algorithms: SHA1, MD5 and SHA256.
 */
package jp.co.velnelix.CloudAV.CloudData;

public class HashTypes {
	public static final int SHA1 = 1;
	public static final int MD5 = 2;
	public static final int SHA256 = 3;
}
