/*
 * Keeps the single Apache HTTP client that CloudApiClient uses. init builds it once: an
 * SslHttpClient over the given key store, with 5-second connect and read timeouts. If any step in
 * building it throws an Exception, a plain DefaultHttpClient without those timeouts is used
 * instead. Once a client exists, later init calls change nothing.
 */
package jp.co.velnelix.CloudAV;

import java.security.KeyStore;

import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

final class HttpClientHolder
{
	private static HttpClientHolder	instance			= new HttpClientHolder();
	private DefaultHttpClient		httpClient;
	
	private static int				connectTimeout	= 5000;
	private static int				socketTimeout		= 5000;
	
	private KeyStore keyStore;
	private CookieStore cookieStore = null;
	
	private HttpClientHolder()
	{
	}

	final static HttpClientHolder getInstance()
	{
		return instance;
	}

	/**
	 * Does nothing before init has created the client. A null or empty host clears the proxy.
	 */
	public final void setProxy(String host, int port)
	{
		if (httpClient != null)
		{
			if (host == null || host.length() == 0)
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, null);
			else
			{
				HttpHost proxy = new HttpHost(host, port);
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
		}
	}
	
	final void init(KeyStore keyStore)
	{
		// Only the first non-null key store is kept.
		if (this.keyStore == null)
		{
			this.keyStore = keyStore;
		}
		
		if (this.httpClient == null)
		{
			try
			{
				DefaultHttpClient httpClient = new SslHttpClient(this.keyStore);
				BasicHttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
				HttpConnectionParams.setSoTimeout(params, socketTimeout);
				httpClient.setParams(params);
				
				this.httpClient = httpClient;
			}
			catch (Exception e)
			{
				// This fallback gets neither the key store nor the custom timeouts.
				this.httpClient = new DefaultHttpClient();
			}
		}
	}
	
	final DefaultHttpClient getHttpClient()
	{
		return httpClient;
	}
	
}
