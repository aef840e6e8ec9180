package jp.co.sollevel.miraitb.app;

import java.util.List;

/**
 * メニュー情報
 */
public class MenuInfo {

	private String url = null;
	private String title = null;
	private String style = null;
	private String onclick = null;
	private List<AutoLoginFormItem> inputNameList = null;
	private boolean autoComplete = false;

	public String getUrl() {
		return url;
	}
	public String getTitle() {
		return title;
	}
	/** メニューアイコンの種類 */
	public String getStyle() {
		return style;
	}
	/** ログインボタン押下用のJavaScript */
	public String getOnclick() {
		return onclick;
	}
	/** 自動入力する入力項目 */
	public List<AutoLoginFormItem> getInputNameList() {
		return inputNameList;
	}
	/** 自動入力の有無 */
	public boolean isAutoComplete() {
		return autoComplete;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setStyle(String style) {
		this.style = style;
	}
	public void setOnclick(String onclick) {
		this.onclick = onclick;
	}
	public void setInputNameList(List<AutoLoginFormItem> inputNameList) {
		this.inputNameList = inputNameList;
	}
	public void setAutoComplete(boolean autoComplete) {
		this.autoComplete = autoComplete;
	}
}
