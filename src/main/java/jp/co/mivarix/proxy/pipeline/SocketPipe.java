/*
 * Relays HTTP messages in one direction between two streams, cycling each message through header
 * wait, header forwarding, body transfer and completion steps until the shared tunnel disconnects
 * or a stop is requested. Headers are read through HttpMessageMediator. On requests a relative URL
 * is rewritten to an absolute https URL; on responses AES key and IV headers are registered. The
 * optional handler is then called and the header is written out. Bodies are copied by byte count
 * or until reads yield nothing. A request pipe and a response pipe share DocanTunnel's state, host
 * and sslRequested fields to follow a CONNECT handshake and then wait until the tunnel reaches
 * SSL.
 */
package jp.co.mivarix.proxy.pipeline;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;

import javax.net.ssl.SSLException;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.exception.SSLStateException;
import jp.co.mivarix.proxy.exception.SocketClosedException;
import jp.co.mivarix.proxy.exception.YetNoDataInBufferException;
import jp.co.mivarix.proxy.http.HttpMessageDTO;
import jp.co.mivarix.proxy.http.HttpMessageHelper;
import jp.co.mivarix.proxy.http.HttpMessageHelper.HttpMethod;
import jp.co.mivarix.proxy.http.IHttpMessage;
import jp.co.mivarix.proxy.http.IHttpMessageHelper;
import jp.co.mivarix.proxy.log.Log;
import jp.co.mivarix.proxy.mediator.HttpMessageMediator;
import jp.co.mivarix.proxy.pipeline.DocanTunnel.SSLState;
import jp.co.mivarix.proxy.pipeline.DocanTunnel.SocketState;
import jp.co.sollevel.miraitb.AmacheComponent;

/**
 * 送信側と受信側間のストリーム制御とハンドリングを行う.
 */
class SocketPipe implements Runnable {

	/**
	 * Volatile so that streams swapped by resetStreams or nulled by close are seen by the running
	 * loop.
	 */
	private volatile InputStream in = null;
	private volatile OutputStream out = null;
	/**
	 * Allocated once at DocanTunnel.BUFFER_SIZE and reused for every body chunk, so a single read
	 * never exceeds that size.
	 */
	private byte[] buffer = null;
	/**
	 * Advances WAIT_HEADER, HEADER_DONE, WAIT_BODY, BODY_DONE and back to WAIT_HEADER for each
	 * message.
	 */
	private SocketState state = SocketState.WAIT_HEADER;
	/**
	 * Checked on each doExec iteration and after each body chunk in transferBody.
	 */
	public volatile boolean stopRequested = false;

	private IMessageHandler handler = null;
	/**
	 * Holds checkSSLWait's result; while true, BODY_DONE polls every 100 ms until the tunnel state
	 * is SSL.
	 */
	private boolean handleSslWait = false;

	/**
	 * Selects request behaviour (method checks, URL rewrite, CONNECT detection) or response
	 * behaviour (status checks, AES params, Connection: close).
	 */
	protected final boolean isRequestPipe;

	/**
	 * Shared with the opposite-direction pipe; its state, host and sslRequested fields carry the
	 * CONNECT handshake between the two.
	 */
	private final DocanTunnel docanTunnel;

	/**
	 * constructor.
	 */
	SocketPipe(boolean isRequestPipe,
				DocanTunnel docanTunnel,
				InputStream in, OutputStream out, IMessageHandler handler) {

		this.isRequestPipe = isRequestPipe;
		this.docanTunnel = docanTunnel;

		this.in = in;
		this.out = out;
		this.handler = handler;

		/** バッファはここで用意する */
		buffer = new byte[DocanTunnel.BUFFER_SIZE];
	}

	/**
	 * SSL接続用のシークエンス実行.
	 */
	private boolean checkSSLWait(IHttpMessage header) throws HandleException {

		// Remains false once the tunnel is settled as SSL or NON_SSL, so no further waiting
		// happens after the handshake.
		boolean result = false;

		if (docanTunnel.state == SSLState.SSL) {
			Log.debug("SSL_STATE:SSL");
		} else if (docanTunnel.state == SSLState.NON_SSL) {
			Log.debug("SSL_STATE:NON_SSL");
		} else {

			HttpMessageHelper helper = new HttpMessageHelper(header);

			if (isRequestPipe) {

				// A CONNECT received in INITIAL moves the tunnel to CONNECT_DETECTED and stores
				// its target as host for later URL rewriting; a CONNECT in any other state throws.
				HttpMethod method = helper.getMethod();
				if (method == HttpMethod.CONNECT) {
					Log.debug("METHOD=" + method.name());
					if (docanTunnel.state == SSLState.INITIAL) {
						docanTunnel.state = SSLState.CONNECT_DETECTED;
						docanTunnel.host = helper.getRequestUrl();
						Log.debug("SSL_STATE:CONNECT_DETECTED." + "(" + docanTunnel.host + ")");
					} else {
						throw  new SSLStateException("tunnel state is " + docanTunnel.state.name() + " but received CONNECT request.");
					}
				} else {
					// Any other request settles the tunnel as plain HTTP and returns false, so the
					// pipe does not wait for SSL.
					docanTunnel.state = SSLState.NON_SSL;
					Log.debug("SSL_STATE:NON_SSL.");
					return result;
				}
			} else {
				int code = helper.getStatus();
				Log.debug("status code=" + code);
				if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
					/** 500ステータスコードの場合は接続断とする */
					handle500Error();
				} else {
					// Only a 200 reply to a detected CONNECT advances the state and sets
					// sslRequested; other codes change nothing but still return true.
					if (docanTunnel.state == SSLState.CONNECT_DETECTED) {
						if (code == HttpURLConnection.HTTP_OK) {
							docanTunnel.state = SSLState.CONNECT_ACCEPTED;
							Log.debug("SSL_STATE:CONNECT_ACCEPTED.(sslRequested=true)");
							docanTunnel.sslRequested = true;
						}
					}
				}
			}
			result = true;
		}

		return result;
	}

	/**
	 * Proxy通信を成立させるためのヘッダ情報の補完を行う.
	 */
	private void complementProxyHeader(IHttpMessageHelper helper) throws HandleException {

		if (!isRequestPipe) {
			/** 現状レスポンス側ではいじるところはなし */
			return;
		}

		HttpMethod method = helper.getMethod();
		if (method == HttpMethod.CONNECT) {
			/** CONNECTリクエストに対しては対処なし */
			return;
		}

		/** 1行目のURLがhttpで始まっているかどうかチェック */
		String url = helper.getRequestUrl();
		Log.debug("url:" + url);
		if (!url.startsWith("http")) {
			String host = docanTunnel.host;
			Log.debug("Host=" + host);
			String newUrl = "https://" + host + url;
			Log.debug("new url:" + newUrl);

			helper.setProtocolLine(
					new StringBuilder(method.name())
					.append(" ")
					.append(newUrl)
					.append(" HTTP/1.1")
					.toString()
					);
		}
	}

	/**
	 * ストリーム転送処理する.
	 * 接続が切れるか停止要求があるまでループする.
	 */
	private void doExec() throws Throwable {

		// One DTO is reused for every message on this pipe; each WAIT_HEADER pass overwrites its
		// header.
		IHttpMessage header = new HttpMessageDTO();

		// Re-checked after every state step, so a disconnect or stop ends the loop at a phase
		// boundary.
		while (docanTunnel.isConnected() && !stopRequested) {

			/** 最初にWAIT_HEADERから始まる前提。 */
			switch(state) {

				case WAIT_HEADER:
					if (!docanTunnel.isConnected()) {
						Log.debug("socket closed.");
						docanTunnel.setSocketClosed(true);
						docanTunnel.setStopRequest();
					}

					try {
						// On failure the state stays WAIT_HEADER; every failure except
						// HandleException marks the tunnel closed and stops both sides, while
						// HandleException stops only this pipe.
						header.setProtocolHeader(HttpMessageMediator.getHeader(in));
						state = SocketState.HEADER_DONE;
					} catch (SocketClosedException exception) {
						Log.debug("Socket closed.");
						docanTunnel.setSocketClosed(true);
						docanTunnel.setStopRequest();
					} catch (IOException exception) {
						/** 読み出しの失敗は接続断とする */
						Log.debug("IOException on getHeader.", exception);
						docanTunnel.setSocketClosed(true);
						docanTunnel.setStopRequest();
					} catch (YetNoDataInBufferException exception) {
						/**
						 * データ無しでタイムアウトした場合は
						 * 相手側から切断されたものとみなす
						 */
						Log.debug("Socket timeout at getHeader with no data. assume closed from peer.");
						docanTunnel.setSocketClosed(true);
						docanTunnel.setStopRequest();
					} catch (HandleException exception) {
						Log.debug("HandleException on getHeader.", exception);
						stopRequested = true;
					}
					break;

				case HEADER_DONE:

					/** ハンドラーメソッドがあれば呼ぶ */
					try {
						// Handler errors are logged, and the header is still forwarded with
						// whatever changes were already applied.
						onHeaderComplete(header);
					} catch (HandleException exception) {
						Log.debug("HandleException on onHeaderComplete.", exception);
					}

					try {
						/** ヘッダを送信する */
						sendHeader(new StringBuilder(String.valueOf(header.getProtocolHeader()))
							.append("\r\n")
							.toString()
							);

						/** リクエスト側ではSSL接続待ちかどうかを判定する */
						if (isRequestPipe) {
							// CONNECT detection runs only after the header has been written, so
							// the CONNECT is forwarded before the tunnel state changes.
							handleSslWait = checkSSLWait(header);
						}

					} catch (SocketClosedException exception) {
						Log.debug("Socket closed.");
						docanTunnel.setSocketClosed(true);
						docanTunnel.setStopRequest();
					} catch (HandleException exception) {
						Log.debug("HandleException.", exception);
					}

					/** body待ち */
					state = SocketState.WAIT_BODY;
					break;

				case WAIT_BODY:

					// An inner close marks the socket closed without a stop request; an outer one,
					// for example a 500 response, also requests a stop. Either way the state moves
					// to BODY_DONE.
					try {
						if (onBeforeBodyDownload(header)) {
							try {
								// A positive length is copied exactly, 0 copies nothing, and a
								// negative length copies until reads yield nothing.
								int length = new HttpMessageHelper(header).getContentLength();
								transferBody(length);
							} catch (SocketClosedException exception) {
								Log.debug("Socket closed.");
								docanTunnel.setSocketClosed(true);
							}
						}
					} catch (SocketClosedException exception) {
						Log.debug("Socket closed.");
						docanTunnel.setSocketClosed(true);
						docanTunnel.setStopRequest();
					} catch(HandleException exception) {
						Log.debug("HandleException on onBeforeBodyDownload.", exception);
					}

					state = SocketState.BODY_DONE;
					break;

				case BODY_DONE:

					// The response side evaluates the handshake only after its body, for example
					// after the 200 reply to a CONNECT.
					if (!isRequestPipe) {
						try {
							handleSslWait = checkSSLWait(header);
						} catch (HandleException exception) {
							Log.debug("HandleException.", exception);
						}
					}

					if (handleSslWait) {
						/** 接続状態がSSLになるのを待つ */
						try {
							// The continue skips completion and the state reset, so the pipe stays
							// in BODY_DONE. An interrupt falls through to completion with
							// handleSslWait still true.
							Thread.sleep(100);
							if (docanTunnel.state == SSLState.SSL) {
								handleSslWait = false;
							} else {
								continue;
							}
						} catch (InterruptedException exception) {
							/** わざと無視 */
						}
					}

					/** ボディ転送完了時の処理 */
					try {
						onBodyDownloadCompleted(header);
					} catch(HandleException exception) {
						Log.debug("HandleException on onBodyDownloadCompleted.", exception);
					}

					/** ヘッダ判読待ち */
					state = SocketState.WAIT_HEADER;

					break;

				default:
					break;
			}
		}
	}

	/***
	 * HTTP/500エラーをレポートして、接続断とする.
	 * @throws HandleException
	 */
	private void handle500Error() throws HandleException {
		// Always throws, so checkSSLWait and onBeforeBodyDownload treat a 500 status as a closed
		// peer.
		Log.debug("HTTP 500 error comes. assume socket is now closed.");
		throw new SocketClosedException();
	}

	/**
	 * Hex文字列をバイト列に変換する.
	 * nullまたは奇数長の場合はnullを返す.
	 */
	private byte[] hex2bin(String str) {
		// For example, "0aff" yields {0x0a, (byte)0xff}; non-hex characters make parseInt throw
		// NumberFormatException.
		if (str == null) {
			return null;
		}
		if (str.length() % 2 != 0) {
			return null;
		}
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte)Integer.parseInt(str.substring(i * 2, (i + 1) * 2), 16);
		}
		return bytes;
	}

	/**
	 * ボディをダウンロードする直前に呼ばれるメソッド.
	 *
	 * メッセージの内容から、このタイミングでボディーを取得すべきか判定する.
	 *
	 * @throws HandleException
	 */
	private boolean onBeforeBodyDownload(IHttpMessage header) throws HandleException {

		Log.debug("onBeforeBodyDownload");

		if (null == header) {

			return false;

		} else {

		boolean result = true;

		HttpMessageHelper helper = new HttpMessageHelper(header);

		// On requests only POST, PUT and PATCH have their body read; OPTIONS, DELETE and any other
		// method do not.
		if (isRequestPipe) {

			/** リクエスト側の場合は、リクエストメソッドを元に判断 */
			HttpMethod method = helper.getMethod();
			Log.debug("method=" + method.name());

			switch (method) {

				case GET:
				case CONNECT:
				case HEAD:
				case TRACE:
					/** ボディを読まないメソッド */
					result = false;
					break;

				case POST:
				case PUT:
				case PATCH:
					/** ボディあり */
					result = true;
					break;

				case OPTIONS:
				case DELETE:
				default:
					Log.debug("illegal method?! not read body.");
					result = false;
					break;
			}

		} else {

			/** レスポンス側の場合はステータスコードとContent-Lengthを元に判断 */
			int code = helper.getStatus();
			Log.debug("status code = " + code);
			if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
				handle500Error();
			}

			int contentLength = helper.getContentLength();
			Log.debug("ContentLength=" + contentLength);

			// The body is skipped when a Content-Length header is present with a value ≤ 0, or
			// when the status is 204 without a positive length; otherwise it is read.
			if (contentLength <= 0) {
				if (helper.getHeader("Content-Length" ) != null) {
					result = false;
				}

				if (code == HttpURLConnection.HTTP_NO_CONTENT) {
					result = false;
				}
			}

			// The header was already written in HEADER_DONE, so this added value only drives
			// onBodyDownloadCompleted, which then stops the tunnel.
			if (code >= HttpURLConnection.HTTP_MULT_CHOICE
						&& code < HttpURLConnection.HTTP_BAD_REQUEST) {
				/**
				 * 3xx以上の所定範囲のステータスでは、Connection: closeヘッダを付加しておく
				 */
				helper.setHeader("Connection", "close");
			}
		}

		// The handler can veto a read: the body is read only when both the handler and result
		// agree.
		if (handler != null) {
			if (handler.onBeforeBodyDownload() && result) {
				result = true;
			} else {
				result = false;
			}
		}

			return result;
		}
	}

	/**
	 * Body のダウンロードが完了すると実行されるメソッド.
	 * @throws HandleException
	 */
	private void onBodyDownloadCompleted(IHttpMessage header) throws HandleException {
		Log.debug("onBodyDownloadCompleted");

		// Only responses can end the tunnel here.
		if (isRequestPipe) {
			return;
		}

		if (null != header) {
			HttpMessageHelper helper = new HttpMessageHelper(header);
			String connection = helper.getHeader("Connection");
			// Case-insensitive, so "Close" or "CLOSE" also stops the whole tunnel once this
			// message has been handled.
			if ("close".equalsIgnoreCase(connection)) {
				/**
				 * Connection: closeなので、パイプラインを停止する
				 */
				Log.debug("Connection: close. stop requested...");
				docanTunnel.setStopRequest();
			}
		}
	}

	/**
	 * ヘッダのダウンロードが完了すると実行されるメソッド.
	 * @throws HandleException
	 */
	private void onHeaderComplete(IHttpMessage header) throws HandleException {

		Log.debug("header complete.");

		// Order matters: the handler sees the URL already rewritten and the AES params already
		// registered.
		HttpMessageHelper helper = new HttpMessageHelper(header);

		/** プロキシ通信を成立させるためにHTTP1行目を変更する */
		complementProxyHeader(helper);

		/** AES鍵とIVを登録する */
		registerAESParams(helper);

		/** ハンドラーメソッドがあれば呼ぶ */
		if (handler != null) {
			handler.onHeaderComplete(helper);
		}

		Log.trace("---after handler.onHeaderComplete---\n" + header.getProtocolHeader() );
	}

	/**
	 * ヘッダに暗号鍵があれば登録する（応答の場合のみ実行）
	 */
	private void registerAESParams(IHttpMessageHelper helper) {

		if (isRequestPipe ) {
			/** リクエスト側の場合は対処なし */
			return;
		}

		// IV headers X-AMACHE-IV0 to IV(AES_IV_COUNT-1) are hex-decoded, and a missing one
		// registers null. The key is the UTF-8 bytes of the header text, not hex. An exception
		// leaves earlier IVs set and the key unset.
		if (helper.getHeader("X-AMACHE-KEY") != null) {
			try {
				/** IVはここで登録 */
				for (int i = 0; i < AmacheComponent.AES_IV_COUNT; i++) {
					byte[] iv = hex2bin(helper.getHeader("X-AMACHE-IV" + i ));
					MessageHandlerBaseImpl.getSession().setAESIV(i, iv);
				}
				/** KEYはここで登録 */
				byte[] key = helper.getHeader("X-AMACHE-KEY").getBytes("utf-8");
				MessageHandlerBaseImpl.getSession().setAESKey(key);
			} catch (Exception e) {
				Log.fatal("Exception on getting AES key.", e);
				return;
			}
		}
	}

	/**
	 * ヘッダ情報を送信する.
	 * ヘッダ文字列をbyte列に変換し、パイプライン出力する.
	 */
	private void sendHeader(String header) throws SocketClosedException {
		if (header != null) {
			// Uses the platform default charset; any write failure becomes SocketClosedException.
			byte[] bytes = header.getBytes();
			Log.debug("send " + bytes.length + " bytes.");
			try {
				out.write(bytes);
			} catch (IOException e) {
				Log.error("error on sendBytes.", e);
				throw new SocketClosedException();
			}
		}
	}

	/**
	 * Bodyパートの送信
	 * @param length 転送するバイト数（0 なら転送なし、負（Content-Length なし）なら接続が切れるまで転送）
	 */
	private void transferBody(int length) throws SocketClosedException {

		Log.debug("transfer body." + "(length=" + length + ")");

		// Counts forwarded bytes, used only for the final log line.
		long total = 0L;
		int count = 0;

		while (length != 0 && docanTunnel.isConnected()) {
			try {
				count = 0;

				/** ------- read ------- */
				try {
					// Caps the read at the remaining length when that is smaller than the buffer,
					// so bytes after this body are not consumed.
					if (length > 0 && length < buffer.length) {
						count = in.read(buffer, 0, length);
					} else {
						count = in.read(buffer);
					}
					Log.debug("(" + count + " bytes)");

					/** 読み出したbyte数をlengthから差し引く（長さ不明の場合はそのまま） */
					if (length > 0) {
						// For example, length 250 read as 100 then 150 reaches 0; a negative
						// length never changes.
						length -= count;
					}

				} catch (SSLException exception) {
					// Broken pipe or reset means closed; SSL_ERROR_WANT_ retries after 10 ms; any
					// other message leaves count at 0, ending the body below.
					String reason = String.valueOf(exception.getMessage());
					if (reason.contains("Broken pipe")) {
						throw new SocketClosedException();
					}
					if (reason.contains("Connection reset")) {
						throw new SocketClosedException();
					}
					if (reason.contains("SSL_ERROR_WANT_")) {
						/** 少し待って読み直す */
						try {
							Thread.sleep(10);
						} catch (Exception e) { /** わざと何もしない */
						}
						continue;
					} else {
						Log.debug("Unexpected Excetpion. move forward.", exception);
					}

				} catch (SocketException exception) {
					// Other SocketExceptions leave count at 0 and end the body below.
					if (String.valueOf(exception.getMessage()).contains("closed")) {
						throw new SocketClosedException();
					}
				}

				/** 読み出せなかった場合は終了 */
				if (count <= 0) {
					// Triggered by count 0 after a handled exception, or by -1 at end of stream.
					break;
				}

				/** -------- output ------- */
				total = total + count;
				boolean written = false;
				// Retries the same chunk until it is written; if the tunnel disconnects first, the
				// chunk is dropped and the outer loop ends.
				while (!written && docanTunnel.isConnected()) {
					try {
						out.write(buffer, 0, count);
						written = true;
					} catch (SSLException exception) {
						String reason = String.valueOf(exception.getMessage());
						if (reason.contains("Broken pipe")) {
							throw new SocketClosedException();
						}
						if (reason.contains("Connection reset")) {
							throw new SocketClosedException();
						}
						if (reason.contains("SSL_ERROR_WANT_")) {
							/** 少し待って同じデータを書き直す */
							try {
								Thread.sleep(10);
							} catch (Exception e) { /** わざと何もしない */
							}
						} else {
							/** 書けなかったデータは送れないので接続断とする */
							Log.debug("Unexpected Excetpion. stop.", exception);
							throw new SocketClosedException();
						}
					} catch (SocketException exception) {
						/** 書けないソケットは閉じたものとみなす */
						throw new SocketClosedException();
					}
				}

				/** 転送しきった場合 */
				if (length == 0) {
					/** bodyの転送は完了した */
					break;
				}

			} catch (IOException exception) {
				// Other IOExceptions are logged and the loop retries the read.
				Log.error("Exception on Pipeline Loop.", exception);
			}

			/** 明示的に終了リクエストがあるか？ */
			if (stopRequested) {
				Log.debug("stop requested.");
				break;
			}
		}

		Log.debug(new StringBuilder(String.valueOf(total)).append(" bytes transfered.").toString());
		return;
	}

	/**
	 * Nulls each stream after closing it, so repeated calls do nothing; close errors are ignored.
	 */
	public void close() {
		if (in != null) {
			try {
				in.close();
			} catch (IOException ignored) {
			}
			in = null;
		}
		if (out != null) {
			try {
				out.close();
			} catch (IOException ignored) {
			}
			out = null;
		}
	}

	public void resetStreams(InputStream in ,OutputStream out) {
		// Calls toString on the old and new streams, so all four must be non-null.
		Log.debug("reset streams ("
						+ this.in.toString()
						+ "->" + in.toString()
						+ ")/("
						+ this.out.toString()
						+ "->"
						+ out.toString());
		this.in = in;
		this.out = out;
	}

	@Override
	public void run() {
		// Catching Throwable means any failure only logs and ends this thread.
		try {
			doExec();
		} catch (Throwable t) {
			Log.fatal("unexpected Throwable at SocketPipe thread.", t);
		}
		Log.debug("exit socket-loop." );
	}
}
