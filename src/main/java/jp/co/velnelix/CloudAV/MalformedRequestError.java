package jp.co.velnelix.CloudAV;

/**
 * サーバに送るリクエストが不正な場合の例外
 */
public class MalformedRequestError extends Exception {
	public MalformedRequestError(String message) {
		super(message);
	}
}
