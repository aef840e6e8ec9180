package jp.co.sollevel.miraitb.app;

import java.util.Map;

/**
 * 画面1つ分の自動入力の保存値
 */
public class AutoLoginSaveItem {

	/** paramごとの保存値 */
	private Map<String, String> values;

	public AutoLoginSaveItem(Map<String, String> values) {
		this.values = values;
	}

	/**
	 * @param param 入力項目のparam
	 * @return 保存値、無い場合はnull
	 */
	public String getValue(String param) {
		return values.get(param);
	}
}
