/*
 * Records the result of an SSL handshake. When the handshake-completed callback fires, it sets a
 * volatile completion flag and keeps the peer's first certificate.
 */
package jp.co.mivarix.proxy.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;

import jp.co.mivarix.proxy.log.Log;

public class AmacheHandshakeCompletedListener implements
		HandshakeCompletedListener {

	private X509Certificate cert = null;
	private volatile boolean isHandshakeCompleted = false;

	public X509Certificate getCert() {
		return cert;
	}

	@Override
	public void handshakeCompleted(HandshakeCompletedEvent e) {
		Log.debug("SSL handshake completed.");

		isHandshakeCompleted = true;
		// If the peer is unverified, cert stays null even though isHandshakeCompleted is already
		// true, so callers must check both.
		try {
			cert = (X509Certificate) e.getPeerCertificates()[0];
		} catch (SSLPeerUnverifiedException e2) {
		}
	}

	public boolean isHandshakeCompleted() {
		return isHandshakeCompleted;
	}

}
