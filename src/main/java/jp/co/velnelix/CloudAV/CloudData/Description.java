/*
 * Holds one text description parsed from JSON, where id, name, lang and description are required
 * and created_at and disabled are optional. equals compares all six fields and boxes disabled so
 * it can use the shared null check.
 */
package jp.co.velnelix.CloudAV.CloudData;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Description implements java.io.Serializable{
	public int id;
	public String name;
	public String lang;
	public String description;
	public Date created_at;
	public boolean disabled=false;
	
	//コンストラクタ
	public Description(JSONObject json_object)throws JSONException{
		id = json_object.getInt("id");
		name = json_object.getString("name");
		lang = json_object.getString("lang");
		description = json_object.getString("description");
		// The pattern expects a trailing literal Z, and setting UTC makes the parsed Date read
		// that time as UTC rather than in the device's own zone.
		SimpleDateFormat sft = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );
		sft.setTimeZone(TimeZone.getTimeZone("UTC"));
		// created_at stays null when the key is absent but becomes the epoch, Date(0), when the
		// text fails to parse, so the two cases can be told apart.
		if(json_object.has("created_at")){
			try{
				created_at = sft.parse(json_object.getString("created_at"));
			}
			catch(ParseException pe){
				Log.e("Description","date parse error.");
				created_at = new Date(0);
			}
		}
		//invalid => disabled == true
		if(json_object.has("disabled")){
			disabled = json_object.getBoolean("disabled");
			
		}
	}
	private static boolean nullSafeEquals(Object o1, Object o2) {
		if(o1 == null && o2 == null){
			return true;
		}else if(o1 == null || o2 == null){
			return false;
		}else{
			return o1.equals(o2);
		}
	}
	
	@Override
	public boolean  equals(Object o) {
		Description tgt = (Description)o;

	    return this.id== tgt.id
	    && nullSafeEquals(this.name, tgt.name)
	    && nullSafeEquals(this.lang, tgt.lang)
	    && nullSafeEquals(this.description, tgt.description)
	    && nullSafeEquals(this.created_at, tgt.created_at)
	    && nullSafeEquals(this.disabled, tgt.disabled);
	}
}
