/*
 * Checks that the two-argument AES encrypt and decrypt round-trip "test" with a 32-byte key.
 */
package jp.co.sollevel.miraitb.tools;

import junit.framework.TestCase;

public class CryptUtilTest extends TestCase {
	public void testProxyCode1() throws Exception {
		byte[] enData = CryptUtil.encrypt("012345678901234567890123456789aa".getBytes(), "test".getBytes());
		System.out.println(new String(enData));
		byte[] deData = CryptUtil.decrypt("012345678901234567890123456789aa".getBytes(),enData);
		assertEquals("test", new String(deData));
	}
}
