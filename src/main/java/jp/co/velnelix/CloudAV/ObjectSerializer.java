/*
 * Converts Serializable objects to Base64 text with Java object serialization, and back. Both
 * directions catch every exception: deserialize returns null for input it cannot decode or read,
 * including a null string, and serialize returns null when writing fails.
 */
package jp.co.velnelix.CloudAV;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.codec.binary.Base64;

final class ObjectSerializer
{
	static Object deserialize (String str)
	{
		Object obj = null;
		try
		{
			// Uses the platform default charset to turn the text into bytes before Base64
			// decoding.
			byte[] bytes	= Base64.decodeBase64(str.getBytes());
			ByteArrayInputStream byteArrayInputStream	= new ByteArrayInputStream(bytes);
			ObjectInputStream	objectInputStream	= new ObjectInputStream(byteArrayInputStream);
			obj	= objectInputStream.readObject();
			objectInputStream.close();
			byteArrayInputStream.close();
		}
		catch(Exception ne)
		{
		}
		
		return	obj;
	}
	
	static String serialize (Serializable serializableObject)
	{
		String str = null;
		try
		{
			ByteArrayOutputStream byteArrayOutputStream	= new ByteArrayOutputStream();
			ObjectOutputStream oos	= new ObjectOutputStream(byteArrayOutputStream);
			oos.writeObject(serializableObject);
			str	= new String(Base64.encodeBase64(byteArrayOutputStream.toByteArray()));
			oos.close();
			byteArrayOutputStream.close();
		}
		catch(Exception ne)
		{
		}
		
		return	str;
	}
}
