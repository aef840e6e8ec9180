/*
 * Receives form data from page JavaScript and fills in and submits a login form in the WebView by
 * loading javascript: URLs. Form fields come from MenuListManager for the page URL, or failing
 * that from the JSON passed to setString. If setUsername and setPassword were both called first,
 * those values fill the text and password fields and are then cleared. Otherwise, values saved by
 * AutoLoginManager for that URL are written, but only while the WebView still shows the form's
 * lastUrl. Scripts are posted to the WebView's thread through loadUrl.
 */
package jp.co.sollevel.miraitb;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.List;

import jp.co.sollevel.miraitb.app.AutoLoginFormData;
import jp.co.sollevel.miraitb.app.AutoLoginFormItem;
import jp.co.sollevel.miraitb.app.AutoLoginManager;
import jp.co.sollevel.miraitb.app.AutoLoginSaveItem;
import jp.co.sollevel.miraitb.app.MenuListManager;
import jp.co.sollevel.miraitb.tools.StringUtil;

/**
 * JavaScript<->Androidブリッジクラス。<br>
 * 返された文字列はgetString()にて取得する。
 *
 */
public class ReferJavascriptInterface {

	private Context mContext = null;
    private WebView webview = null;	
    private String refer = null;
    /**
     * The last raw string from setString, kept for getString whether or not a form was filled.
     */
    private String json = null;
    
    private String username = null;
    private String password = null;
    
	public ReferJavascriptInterface(Context mcontext, WebView webview) {
		this.mContext = mcontext;
		this.webview = webview;
	}
	
	public void setRefer(String refer) {
		this.refer = refer;
	}
	
	public String getRefer() {
		return this.refer;
	}
	
	
	/**
	 * Called from page JavaScript off the UI thread, so every WebView call below goes through
	 * loadUrl.
	 */
	@JavascriptInterface
	public void setString(String obj) {
		this.json = obj;
		
		if (username != null && password != null) {
			AutoLoginFormData afd = AutoLoginFormData.getInstance();
			if (obj != null) {
				afd.parseJSON(obj);
			}	
			MenuListManager mlm = MenuListManager.getInstance();
			List<AutoLoginFormItem> formItemList = mlm.getFormItem(afd.getUrl());
			
			
			if(formItemList == null){
				formItemList = afd.getFormItemList();
				// Without a configured list, the page's own list must hold exactly two fields to
				// be used for the credentials.
				if(formItemList == null || formItemList.size() !=2){
					return;				
				}
			}
			

			StringBuffer sb = new StringBuffer();
			sb.append("javascript:");

			if(this.username != null && this.username.length() > 0){
				// Backslashes are doubled first, then each single quote gets a backslash, so the
				// value stays inside the '...' literal below; a'b becomes a\'b.
				this.username = this.username.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'");//エスケープ処理
			}
			if(this.password != null && this.password.length() > 0){
				this.password = this.password.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'");//エスケープ処理
			}
			
			for(AutoLoginFormItem afi : formItemList){
				String val = null;
				if("text".equals(afi.getInputType())){
					val = this.username;
				}
				
				if("password".equals(afi.getInputType())){
					val = this.password;
				} 
				
				// Fields addressed neither by id nor by name add nothing to the script.
				if("id".equals(afi.getType())){
					sb.append("document.getElementById('"+afi.getKey()+"').value='"+val+"';");
				}
				if("name".equals(afi.getType())){
					sb.append("document.getElementsByName('"+afi.getKey()+"')[0].value='"+val+"';");
				}
			}
			
			loadUrl(sb.toString(), null);			

			String onclick = mlm.getOnclick(afd.getUrl());
			// Submission waits 1000 ms after the fill script. Either the first form is submitted,
			// or the configured onclick script runs, with its double quotes escaped for the
			// enclosing "..." string.
			if (onclick == null) {
				loadUrl("javascript:setTimeout('document.forms[0].submit();', 1000);", null);
			}
			else {
				// ログインボタンを押下させる
				loadUrl("javascript:setTimeout(\""+StringUtil.escapeDoubleQuote(onclick)+"\", 1000);", null);
			}
			
			// The credentials are used once; the next setString takes the saved-values path.
			this.username = null;
			this.password = null;
			
			
		}else{
			AutoLoginFormData afd = AutoLoginFormData.getInstance();
			if (obj != null) {
				afd.parseJSON(obj);
			}	
			MenuListManager mlm = MenuListManager.getInstance();
			List<AutoLoginFormItem> formItemList = mlm.getFormItem(afd.getUrl());
			if (formItemList == null) {
				formItemList = afd.getFormItemList();
				if (formItemList == null) {
					return;				
				}
			}
	        AutoLoginManager alm = AutoLoginManager.getInstance();
	        alm.init(mContext);

	        AutoLoginSaveItem item = alm.getSavedItem(afd.getUrl());
	        // 保存値は入力項目を集めたページ (lastUrl) にだけ書き込む
	        String page = afd.getLastUrl();
	        // Nothing is filled when no values are saved for the URL or the JSON gave no lastUrl.
	        if (item != null && page != null) {
	        	StringBuffer sb = new StringBuffer();
				sb.append("javascript:");
				for (AutoLoginFormItem form : formItemList) {
					String value = item.getValue(form.getParam());
					// Form params with no saved value are left untouched.
					if (value == null) {
						continue;
					}
					value = value.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'");//エスケープ処理
					if ("id".equals(form.getType())) {
						sb.append("document.getElementById('"+form.getKey()+"').value='"+value+"';");
					}
					if ("name".equals(form.getType())) {
						sb.append("document.getElementsByName('"+form.getKey()+"')[0].value='"+value+"';");
					}
				}
				loadUrl(sb.toString(), page);			
	
				String onclick = mlm.getOnclick(afd.getUrl());
				// Here submission runs at once rather than after a delay, and each of the two
				// loads checks the page URL again when it runs.
				if (onclick == null) {
					loadUrl("javascript:document.forms[0].submit();", page);		
				}
				else {
					loadUrl("javascript:"+onclick, page);		
				}
				
	        }
		}
		
		
	}
	
	public String getString() {
		return this.json;
	}

	/**
	 * WebView は UI スレッドで呼ぶ (setString はページの JavaScript から JavaBridge スレッドで呼ばれる)。
	 * page があれば、今のページがその URL のときだけ読み込む
	 */
	private void loadUrl(final String url, final String page) {
		webview.post(new Runnable() {
			@Override
			public void run() {
				// The URL check happens on the UI thread when the script runs, so a navigation
				// after posting drops the script.
				if (page == null || page.equals(webview.getUrl())) {
					webview.loadUrl(url);
				}
			}
		});
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getUsername() {
		return this.username;
	}

	public String getPassword() {
		return this.password;
	}
}
