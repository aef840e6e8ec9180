/*
 * Dialog button handler that saves one key/value pair through PreferenceUtil.savePreference.
 * setKey and setValue must be called before the click, or null is put into the map.
 */
package jp.co.sollevel.miraitb.listener;

import android.content.Context;
import android.content.DialogInterface;

import java.util.HashMap;

import jp.co.sollevel.miraitb.tools.PreferenceUtil;

public class SaveSettingListener  implements DialogInterface.OnClickListener{

	private Context mContext;
	private String key;
	private String value;
	
	public SaveSettingListener(Context context){
		mContext = context;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The which argument is ignored, so every button of the dialog saves the same pair.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(key, value);
    	PreferenceUtil.savePreference(mContext, map);	
	}


	public void setKey(String key) {
		this.key = key;
	}
	
	
	public void setValue(String value) {
		this.value = value;
	}	
	
	
}
