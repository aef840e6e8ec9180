package jp.co.sollevel.miraitb.app;

/**
 * 自動入力の入力項目(inputタグ1つ分)
 */
public class AutoLoginFormItem {

	/** inputのtype属性("text"/"password") */
	private String inputType;
	/** 要素の指定方法("id"/"name") */
	private String type;
	/** 要素のidまたはname */
	private String key;
	/** 保存値のキー */
	private String param;

	public AutoLoginFormItem(String inputType, String type, String key, String param) {
		this.inputType = inputType;
		this.type = type;
		this.key = key;
		this.param = param;
	}

	public String getInputType() {
		return inputType;
	}
	public String getType() {
		return type;
	}
	public String getKey() {
		return key;
	}
	public String getParam() {
		return param;
	}
}
