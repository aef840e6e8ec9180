package jp.co.sollevel.miraitb.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import android.util.Log;

/**
 * 画面から収集した入力項目を保持する(シングルトン)
 */
public class AutoLoginFormData {

	private static final String TAG = "AutoLoginFormData";

	private static final AutoLoginFormData singleton = new AutoLoginFormData();

	public static AutoLoginFormData getInstance() {
		return singleton;
	}

	/** メニューのURL */
	private String url = null;
	/** 入力項目を収集した画面のURL */
	private String lastUrl = null;
	/** 収集した入力項目 */
	private List<AutoLoginFormItem> formItemList = null;

	private AutoLoginFormData() {
	}

	public synchronized void reset() {
		url = null;
		lastUrl = null;
		formItemList = null;
	}

	public synchronized String getUrl() {
		return url;
	}

	public synchronized void setUrl(String url) {
		this.url = url;
	}

	public synchronized String getLastUrl() {
		return lastUrl;
	}

	public synchronized void setLastUrl(String lastUrl) {
		this.lastUrl = lastUrl;
	}

	public synchronized List<AutoLoginFormItem> getFormItemList() {
		return formItemList;
	}

	/**
	 * 画面のJavaScriptから渡されたJSONを解析する
	 * 形式: {"input_name":[{"inputtype":..,"type":..,"key":..,"param":..}, ...]}
	 * @param json JSON文字列
	 */
	public synchronized void parseJSON(String json) {
		formItemList = null;
		try {
			JSONArray inputNames = new JSONObject(json).getJSONArray("input_name");
			List<AutoLoginFormItem> list = new ArrayList<AutoLoginFormItem>();
			for (int i = 0; i < inputNames.length(); i++) {
				JSONObject item = inputNames.getJSONObject(i);
				list.add(new AutoLoginFormItem(
						item.optString("inputtype", null),
						item.optString("type", null),
						item.optString("key", null),
						item.optString("param", null)));
			}
			formItemList = list;
		} catch (JSONException e) {
			Log.d(TAG, "parseJSON error: " + e.getMessage());
		}
	}
}
