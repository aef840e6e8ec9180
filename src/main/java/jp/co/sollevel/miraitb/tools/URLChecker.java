package jp.co.sollevel.miraitb.tools;

import org.apache.http.client.methods.HttpPost;

/**
 * URLの正当性をチェックするメソッドを保持する
 */
public final class URLChecker {
	public static final int CONTAINS = 1;
	
	/**
	 * URLが正当かどうかチェックする
	 * @param targetURL ターゲットとなるURL
	 * @param targetString チェックの対象となる文字列
	 * @param type URLの基準
	 * @return チェックの結果、正当なら true, 正当でないなら false
	 */
	public static final boolean checkUrl(String targetURL, String targetString, int type) {
		boolean ret = false;
		// Only CONTAINS is handled; any other type returns false. A null targetURL throws
		// NullPointerException.
		switch(type) {
		case URLChecker.CONTAINS:
			ret = targetURL.contains(targetString);
			break;
		}
		return ret;
	}
	
	/**
	 * HttpPostを生成できるURLかどうかチェックする
	 */
	public static final boolean isValidUrl(String targetURL) {
		boolean ret = false;
		try {
			// The instance is discarded; any exception from the constructor counts as invalid.
			new HttpPost(targetURL);
			ret = true;
		}
		catch(Exception e) {}
		return ret;		
	}
}
