package jp.co.mivarix.proxy.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * SocketWrapper。
 */
public interface ISocketWrapper
{
	/**
	 * ソケット接続を閉じます。
	 */
	public void close() throws IOException;

	/**
	 * ソケットから受け取ったInputStreamを返します。
	 * @return getされたInputStream
	 */
	public InputStream getInputStream() throws IOException;

	/**
	 * ソケットにデータを書き込むストリームを提供します。
	 * @return 出力ストリーム
	 */
	public OutputStream getOutputStream() throws IOException;

	/**
	 * ラップされたオブジェクトを返します。
	 * @return ラップされたオブジェクト
	 */
	public Socket getRawSocket();

	/**
	 * 接続先アドレスを返します。
	 * @return 接続先アドレス
	 */
	public SocketAddress getRemoteSocketAddress();
	
	/**
	 * ソケットのタイムアウト時間を返します。
	 * @return ソケットのタイムアウト時間
	 */
	public int getSoTimeout() throws SocketException;

	/**
	 * ソケットがクローズかどうかを返します。
	 * @return ソケットのクローズ状態
	 */
	public boolean isClosed();

	/**
	 * VPNに対して接続されたソケットかを返します。
	 * @return VPNに対する接続状態
	 */
	public boolean isVPN();
	
	/**
	 * Keep Aliveの設定を行います。
	 * @param keep_flag
	 * @throws SocketException
	 */
	public void setKeepAlive(boolean keep_flag) throws SocketException;

	/**
	 * ソケットのタイムアウト時間を設定します。
	 * @param timeout
	 */
	public void setSoTimeout(int timeout) throws SocketException;
}
