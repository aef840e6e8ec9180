/*
 * WebView client that logs most callbacks and passes them on to the base class. It answers HTTP
 * authentication challenges from the current session. The user name is the session's code, and the
 * password is the realm, an IV index and "|", followed by the Base64 AES-128 encryption of
 * "time|account|password". Subclasses supply the account and password through
 * setAmacheCredentials. handlerProceeded shows whether the last challenge was answered.
 */
package jp.co.mivarix.proxy.webView;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.log.Log;
import jp.co.mivarix.proxy.pipeline.ISessionHandler;
import jp.co.mivarix.proxy.security.encrypt.EncryptManagerFactory;
import jp.co.mivarix.proxy.security.encrypt.IEncryptManager;

public class AmxWebViewClient extends WebViewClient {

	/**
	 * Reset to false at each auth request and each SSL error; set true only after handler.proceed
	 * has returned.
	 */
	protected boolean handlerProceeded = false;

	/**
	 * Both stay null unless a subclass's setAmacheCredentials assigns them, in which case
	 * challenges go unanswered.
	 */
	protected String amache_id = null;
	protected String amache_pass = null;

	public static String buildDirectConnectPassword(
			ISessionHandler amacheSession, String realm, String account,
			String password) throws HandleException {
		// A single calendar snapshot feeds both the timestamp and the IV index, so they always
		// describe the same moment.
		Calendar calendar = Calendar.getInstance();
		Date datetime = calendar.getTime();
		SimpleDateFormat format = new SimpleDateFormat(
				"HHmmssSSS", Locale.ENGLISH);
		// For 13:05:07.042 this gives "130507042".
		String timestamp = format.format(datetime);
		// Divides the day into four quarters, giving 0 to 3; hour 13 gives 2, and hour 23 gives 3.
		int iv_index = calendar.get(Calendar.HOUR_OF_DAY) / 6;
		StringBuilder builder = new StringBuilder();
		// For realm "R" at hour 13, the prefix is "R2|", and the Base64 text follows it.
		builder.append(realm).append(iv_index).append("|");
		String base64 = encrypt(amacheSession.getAESKey(), amacheSession.getAESIV(iv_index), timestamp+"|"+account+"|"+password);
		builder.append(base64);
		String result = builder.toString();
		Log.debug("DirectConnectPassword built.");
		return result;
	}

	/**
	 * Static synchronized, so all encryptions in the process run one at a time on the class lock.
	 */
	protected static synchronized String encrypt(byte[] aeskey, byte[] aesiv, String message) throws HandleException {
		IEncryptManager enc = EncryptManagerFactory
				.getInstance(EncryptManagerFactory.ALGORITHM.ALGORITHM_AES_128);
		enc.setParameter(IEncryptManager.ParamType.PARAM_KEY, aeskey);
		enc.setParameter(IEncryptManager.ParamType.PARAM_IV, aesiv);
		try {
			// UTF-8 is always supported on the Java platform, so the catch branch is not expected
			// to run.
			byte[] msgByte = message.getBytes("UTF-8");
			byte[] encriptedMessage = enc.encrypt(msgByte);
			// Base64.DEFAULT wraps lines and ends with a newline, and that newline becomes part of
			// the password.
			String base64 = new String(Base64.encode(encriptedMessage, Base64.DEFAULT));
			return base64;
		} catch (UnsupportedEncodingException e) {
			Log.debug("UnsupportedEncodingException.");
			throw new HandleException(e);	//can't be.
		}
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend,
			Message resend) {
		Log.debug("onFormResubmission.");
		super.onFormResubmission(view, dontResend, resend);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		Log.debug("onLoadResource:url=" + url);
		super.onLoadResource(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Log.debug("onPageFinished:url=" + url);
		super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Log.debug("onPageStarted:url=" + url);
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		Log.debug("onReceivedError:errorCode=" + errorCode + ",description"
				+ description + ",failingUrl=" + failingUrl);
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view,
			HttpAuthHandler handler, String host, String realm) {
		Log.debug("AmxWebViewClient.onReceivedHttpAuthRequest: " + "host:" + host + ",realm:" + realm);
		handlerProceeded = false;
		setAmacheCredentials();
		// The account must be non-empty, but an empty password is accepted. If any check below
		// fails, the handler is neither proceeded nor cancelled.
		if((amache_id != null) && (amache_pass != null) && (amache_id.length() != 0)) {
			ISessionHandler session = AmacheSessionHelper.getSession();
			if(session != null) {
				Log.debug("x-amache-code:" + session.getAmacheCode());
				// Only IV slot 0 is tested here, while buildDirectConnectPassword reads the slot
				// for the current quarter of the day.
				if((session.getAmacheCode() != null) && (session.getAESKey() != null) && (session.getAESIV(0) != null)) {
					try {
						handler.proceed(session.getAmacheCode(), buildDirectConnectPassword(session, realm, amache_id, amache_pass));
						handlerProceeded = true;
					} catch (HandleException e) {
						// On an encryption failure, the challenge is left unanswered and
						// handlerProceeded stays false.
						Log.error("error on encrypting password.", e);
					}
				}
			}
		}
	}

	@Override
	public void onReceivedLoginRequest(WebView view, String realm,
			String account, String args) {
		Log.debug("onReceivedLoginRequest:realm=" + realm + ",account="
				+ account + ",args=" + args);
		super.onReceivedLoginRequest(view, realm, account, args);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		Log.debug("AmxWebViewClient.onReceivedSslError: SSL error occured.");
		// The base method is not called and the handler is neither proceeded nor cancelled, so the
		// load waits on the pending SSL error.
		handlerProceeded = false;
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		Log.debug("onScaleChanged.");
		super.onScaleChanged(view, oldScale, newScale);
	}

	@Override
	public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
		Log.debug("onUnhandledKeyEvent.");
		super.onUnhandledKeyEvent(view, event);
	}

	/**
	 * Called at the start of every auth request, before the credential fields are read, so a
	 * subclass can refresh them each time.
	 */
	protected void setAmacheCredentials() {
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		Log.debug("shouldInterceptRequest:url=" + url);
		return super.shouldInterceptRequest(view, url);
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		Log.debug("shouldOverrideKeyEvent.");
		return super.shouldOverrideKeyEvent(view, event);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.debug("shouldOverrideUrlLoading:url=" + url);
		return super.shouldOverrideUrlLoading(view, url);
	}
}
