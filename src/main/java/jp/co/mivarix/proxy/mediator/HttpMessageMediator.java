/*
 * Reads HTTP messages from a raw InputStream. getHeader gathers header lines up to the blank line,
 * and the body readers take a fixed length, chunked framing, or everything until the peer closes.
 * Reads poll with short sleeps and stop on timeouts, so a result can be shorter than expected
 * instead of failing. readLine turns socket and SSL close errors into SocketClosedException, so
 * callers can tell a closed peer from other failures. All members are static and keep no state
 * between calls.
 */
package jp.co.mivarix.proxy.mediator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.exception.SocketClosedException;
import jp.co.mivarix.proxy.exception.YetNoDataInBufferException;
import jp.co.mivarix.proxy.log.Log;
import jp.co.sollevel.miraitb.AmacheComponent;

public class HttpMessageMediator {

	
	private static final int DEFAULT_BUFFER_SIZE 	= 8192;
	
	public static final int TIMEOUT_FOR_HEADER = 30; 
	public static final int TIMEOUT_FOR_BODY	= 30;
	
	
	private static enum CrlfStatus {
		NONE,CR,CRLF
	}
	
	/**
	 * Scans NO_MESSAGE_BODY_STATUS_CODES; for example 304 gives true and 200 gives false.
	 */
	public static boolean isNoMessageBodyStatusCode(int statusCode) {
		boolean ret = false;
		for (int code : NO_MESSAGE_BODY_STATUS_CODES) {
			if (statusCode == code) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	private static final int[] NO_MESSAGE_BODY_STATUS_CODES = new int[] {100, 101, 102, 204, 304};

	
	
	/**
	 * Each read asks only for the bytes still missing, so nothing past len is consumed; e.g. len
	 * 10 with reads of 4 then 6 returns after the second read. A read timeout returns the bytes
	 * gathered so far, and a len of zero or less returns an empty array without reading.
	 */
	protected static byte[] getAllDatas(InputStream is, int len)
			throws IOException, HandleException {
		Log.debug("getAllDatas:" + "length=" + len);
		
		if (len > 0) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] tmp = new byte[len];
			int totalRead = 0;
			while (true) {
				int remaining = len - totalRead;
				try {
					int ret = is.read(tmp, 0, remaining);
					if (ret == -1) {
						// 宣言された長さの前に相手が閉じた
						throw new SocketClosedException();
					}
					baos.write(tmp, 0, ret);
					totalRead += ret;
					if (baos.size() >= len) {
						break;
					}
				} catch (SocketTimeoutException e) {
					break;
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}

			return baos.toByteArray();
		} else {
			return new byte[0];
		}
	}

	protected static byte[] getAllDatasWithConnectionClosed(InputStream is)
			throws IOException, HandleException {
		
		// Collects every byte until a read times out or the end count below is reached; whatever
		// arrived is returned, possibly empty.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buff = new byte[AmacheComponent.READ_BUFFER_SIZE];
		int count = 0;
		// stop after the stream has reported its end five times
		while (count < 5) {
			try {
				int ret = is.read(buff);
				if (ret != -1) {
					baos.write(buff, 0, ret);
				} else {
					count++;
				}
			} catch (SocketTimeoutException e) {
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}

		return baos.toByteArray();
	}
	
	/**
	 * Returns the size from the next line, or 0 for a blank line, which ends getChunkedDatas.
	 */
	protected static int getChunkLength(InputStream is) throws IOException,
			HandleException {
		int len = 0;
		String lenStr = readLine(is);
		if (lenStr != null && lenStr.trim().length() > 0) {	// 空行 (ストリームの終わり) は長さ 0
			lenStr = lenStr.replace("\r\n", "");
			Log.trace("getChunkLength:lenStr:" + lenStr);
			String[] hex = lenStr.trim().split("[ ;]");	// チャンク拡張 (";...") は読み捨てる
			len = Integer.parseInt(hex[0], AmacheComponent.CHUNK_SIZE_RADIX);
			Log.trace("getChunkLength:len:" + len);
		}
		return len;
	}
	
	/**
	 * Repeats size line, that many bytes, then the line ending after them, until a size of 0; the
	 * chunk data is returned joined without its framing.
	 */
	protected static byte[] getChunkedDatas(InputStream is) throws IOException,
	HandleException {
		Log.debug("chank mode:");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		int len = getChunkLength(is);
		while (len > 0) {
			byte[] tmp = getAllDatas(is, len);
			Log.trace("Length of read:" + tmp.length);
			baos.write(tmp);
			String crlf = readLine(is);
			Log.trace("crlf=(" + crlf + ")");
			
			len = getChunkLength(is);
		}
		
		return baos.toByteArray();
	}

	public static String getHeader(InputStream is)
			throws IOException, HandleException {
		
		if (is == null) {
			throw new HandleException("InputStream must be set before calling.");
		}

		return getMultiLine(is, "");
	}
	
	/**
	 * Each appended line keeps its CR LF, the closing blank line is not appended, and blank lines
	 * before any content are skipped. After 45 seconds or a socket timeout the lines gathered so
	 * far are returned.
	 */
	private static String getMultiLine(InputStream is, String header)
			throws SocketException, IOException, HandleException {
		String line;
		int index = 0;
		StringBuilder sb = new StringBuilder(header);
		
		boolean loop = true;
		final long timeout = 45 * 1000;
		long start = System.currentTimeMillis();
		while (loop) {
			
			if (System.currentTimeMillis() - start > timeout) {
				Log.debug("getMultiLine:read timeout(" + (timeout / 1000) + " sec.)");
				break;
			}
			
			try {
				line = readLine(is);
				Log.debug("line " + index++ + " : " + line);
				
				if (isTerminate(line)) {
					if (sb.length() > 0) {
						loop = false;
					}
				} else {
					sb.append(line);
					// Still empty here means readLine returned an empty string because no byte
					// arrived, so the caller gets YetNoDataInBufferException instead of an empty
					// header.
					if (isBlank(sb.toString())) {
						
						throw new YetNoDataInBufferException();
					}
				}
				
			} catch (SocketTimeoutException e) {
				Log.debug("Socket timeout", e);
				break;
			}
			
		}
		return sb.toString();
	}
	
	protected static boolean isBlank(String text) {
		return "".equals(text);
	}

	protected static boolean isTerminate(String text) {
		if ("\r\n".equals(text)) {
			Log.debug("terminate.");
			return true;
		} else {
			return false;
		}

	}
	
	
	/**
	 * Reads byte by byte, decoded as ISO-8859-1 so each byte maps to one char, until LF arrives
	 * after a CR. The line is returned trimmed with one CR LF appended, e.g. " Host: a \r\n"
	 * becomes "Host: a\r\n", so a blank line is exactly CR LF; if no data comes after the wait
	 * below, the unterminated text so far is returned, possibly empty.
	 */
	private static String readLine(InputStream is) throws IOException, HandleException {
		StringBuffer sb = new StringBuffer();
		CrlfStatus status = CrlfStatus.NONE;
		byte[] tmp = new byte[1];
		
		int buffStatusCount = 0;
		final int maxBuffStatusCount = 6000;
		boolean needBuffStatus = true;
		
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
		}
		
		do {
			int ret = -1;
			try {
				ret = is.read(tmp);
			} catch (SocketException e1) {
				String message = String.valueOf(e1.getMessage());
				if (message.contains("closed")) {
					throw new SocketClosedException();
				}
				throw e1;
			} catch (SSLException e) {
				String message = String.valueOf(e.getMessage());
				if (message.contains("Broken pipe")) {
					throw new SocketClosedException();
				} 
				if (message.contains("Connection reset")) {
					throw new SocketClosedException();
				} 
				// SSL_ERROR_WANT_ messages fall through with ret still -1 and are handled like an
				// empty read below.
				if (!message.contains("SSL_ERROR_WANT_")) {
					throw e;	// 一時的な状態 (SSL_ERROR_WANT_) 以外は読み出しの失敗
				}
			} catch (Throwable e) {
				
				if (e instanceof NullPointerException 
						&& e.getMessage() != null 
						&& e.getMessage().contains("ssl == null")) {
					throw new SocketClosedException();
				}
				
				Log.error("Exception on Socket read. exit loop...", e);
				throw new IOException(e);
			}
	
			if (ret == -1) {
				// keep polling until the first byte arrives or the wait count runs out
				if (needBuffStatus) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e1) {
					}
					
					buffStatusCount++;
					// At 10 ms per try, 6000 tries wait roughly 60 seconds or more for the first
					// byte; once any byte has arrived, an empty read returns the partial line at
					// once.
					if (buffStatusCount > maxBuffStatusCount) {
						needBuffStatus = false;
					}
					continue;
				} else {
					Log.debug("no data in buffer.(" + sb.toString() + ")");
					return sb.toString();
					
				}
			} else {
				needBuffStatus  = false;
				String data = new String(tmp, "ISO-8859-1");
				if ("\r".equals(data)) {
					status = CrlfStatus.CR;
					
				} else if ("\n".equals(data)) {
					if (status == CrlfStatus.CR) {
						status = CrlfStatus.CRLF;
					} else {
						status = CrlfStatus.NONE;
					}
				}
				sb.append(data);
			}
			
			if (status == CrlfStatus.CRLF) {
				break;
			}
		} while (true);
		
		return sb.toString().trim() + "\r\n";

	}
	
}
