/*
 * Socket factory for the Apache HttpClient connection layer that makes sockets from its own TLS
 * SSLContext instead of the parent's. The constructor builds trust managers from the given
 * truststore, or from the platform's default trust sources when the store is empty. It then sets
 * the browser-compatible hostname verifier. Both createSocket overloads delegate to that context's
 * socket factory.
 */
package jp.co.mivarix.proxy.ssl;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

@Deprecated
public class NoSecuritySSLSocketFactory extends SSLSocketFactory {

	/**
	 * The initializer runs after super(truststore) returns but before the rest of the constructor
	 * body, so the context exists when init is called below; a missing TLS provider surfaces as
	 * the constructor's NoSuchAlgorithmException.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");
	
	public NoSecuritySSLSocketFactory(final KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		//truststoreからTrustManagerを作る
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(truststore.size() > 0 ? truststore : null); // 空 (呼び出し側の trustStoreNoAU) なら端末の信頼する証明書

		//SSLContextを作る
		sslContext.init(null, tmf.getTrustManagers(), null);

		//HostnameVerifierを設定する
		setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	}
	
	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		// Layers TLS over an already connected socket; with autoClose true, closing the TLS socket
		// also closes the underlying one.
		return sslContext.getSocketFactory().createSocket(socket, host, port,
				autoClose);
	}

}
