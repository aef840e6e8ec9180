package jp.co.velnelix.CloudAV;

/**
 * サーバから想定しないレスポンスが戻ってきた場合の例外
 */
public class ServerResponseException extends Exception {
	public ServerResponseException(int statusCode, String statusLine) {
		super(statusLine);
	}
}
