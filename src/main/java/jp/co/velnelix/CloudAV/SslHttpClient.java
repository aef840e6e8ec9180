/*
 * Extends DefaultHttpClient so that http goes out on port 80 through plain sockets and https on
 * port 443 through an SSLSocketFactory built from the supplied key store as its trust store. Both
 * go through a thread-safe connection manager.
 */
package jp.co.velnelix.CloudAV;

import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

final class SslHttpClient extends DefaultHttpClient
{
	private KeyStore keyStore;
	
	SslHttpClient(KeyStore keyStore)
	{
		this.keyStore = keyStore;
	}
	
	private SSLSocketFactory createSslSocketFactory()
	{
		try
		{
			SSLSocketFactory factory = new SSLSocketFactory(keyStore);
			return factory;
		}
		catch (Exception e)
		{
			// Wrapping the failure in AssertionError makes it an Error, so HttpClientHolder.init's
			// catch of Exception does not intercept it.
			throw new AssertionError(e);
		}
	}
	
	
	/**
	 * The base client calls this to obtain its connection manager. It reads keyStore, so it
	 * depends on the constructor having stored it.
	 */
	@Override
	protected final ClientConnectionManager createClientConnectionManager()
	{
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		registry.register(new Scheme("https", createSslSocketFactory(), 443));
		return new ThreadSafeClientConnManager(getParams(), registry);
	}
}
