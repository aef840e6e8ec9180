/*
 * Returns the SHA-1 digest of data as lowercase hex, two characters per byte and 40 in all, or ""
 * when SHA-1 is unavailable.
 */
package jp.co.velnelix.CloudAV;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class DigestUtil
{
	static String sha1Hex(byte[] data)
	{
		byte[] buf;
		
		try
		{
			MessageDigest crypt = MessageDigest.getInstance("SHA-1");
			buf = crypt.digest(data);
			
			StringBuffer strbuf = new StringBuffer();
			
			for (int i = 0; i < buf.length; i++)
			{
				// The byte is sign-extended before the shift, so the mask is needed: byte 0xAB
				// gives 0x0FFFFFFA, masked to 0xA.
				int h = (buf[i] >>> 4) & 0x0f;
				int loop = 0;
				
				// emits the high nibble, then the low nibble
				while (true)
				{
					if ((h >= 0) && (h <= 9))
					{
						strbuf.append((char) (h + 0x30));
					}
					else
					{
						// Maps 10 to 15 onto 'a' to 'f'.
						strbuf.append((char) (h - 10 + 0x61));
					}
					
					h = buf[i] & 0x0f;
					
					if (loop > 0)
						break;
					loop++;
				}
			}
			
			return (strbuf.toString());
		}
		catch (NoSuchAlgorithmException e)
		{
			return		"";
		}
	}
}
