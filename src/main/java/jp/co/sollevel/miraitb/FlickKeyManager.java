package jp.co.sollevel.miraitb;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.co.sollevel.miraitb.tools.PreferenceUtil;
import jp.co.sollevel.miraitb.tools.StringUtil;

/**
 * 絵キー(フリック)パスワードの対応表を管理する(シングルトン)
 * 対応表は「絵キー:パスワードの一部」をカンマで区切った文字列で保存する
 */
public class FlickKeyManager {

	private static final FlickKeyManager singleton = new FlickKeyManager();

	public static FlickKeyManager getInstance() {
		return singleton;
	}

	/** 絵キーとパスワードの一部の対応表 */
	private Map<String, String> keyMapping = null;

	private FlickKeyManager() {
	}

	/**
	 * 保存されている対応表を読み込む
	 */
	public void loadKeyMapping(Context context) {
		String mapping = PreferenceUtil.getStringValue(context, R.string.pref_key_flick_password_mapping, null);
		keyMapping = StringUtil.parseMapping(mapping);
	}

	/**
	 * 絵キーパスワードが登録済みか
	 */
	public boolean isPasswordSet() {
		return keyMapping != null && !keyMapping.isEmpty();
	}

	/**
	 * 入力された絵キーの並びをパスワードに戻す。
	 * 対応表に無い絵キーはキー名のまま連結する(誤ったパスワードになる)
	 */
	public String getPassword(List<String> keyList) {
		StringBuilder sb = new StringBuilder();
		for (String key : keyList) {
			String part = keyMapping != null ? keyMapping.get(key) : null;
			sb.append(part != null ? part : key);
		}
		return sb.toString();
	}
}
