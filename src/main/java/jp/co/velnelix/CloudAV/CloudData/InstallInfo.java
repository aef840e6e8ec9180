/*
 * Builds an install record from JSON. The ids and the installed flag are required, the two
 * timestamps are parsed as UTC, and the nested "apk" object is built into an ApkInfo. The apk's
 * threat_hashes are then parsed a second time into threats, keeping only entries not marked
 * disabled. equals compares every field, including the nested ApkInfo and the threat list in
 * order.
 */
package jp.co.velnelix.CloudAV.CloudData;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallInfo implements java.io.Serializable {
	public int id;
	public int device_id;
	public int apk_id;
	public boolean installed;
	public Date created_at;
	public Date updated_at;
	public ApkInfo apk;
	public ArrayList<ThreatInfo> threats;
	
	public InstallInfo(JSONObject json_object) 	throws JSONException {
		id = json_object.getInt("id");
		device_id = json_object.getInt("device_id");
		apk_id = json_object.getInt("apk_id");
		installed = json_object.getBoolean("installed");
		SimpleDateFormat sft = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sft.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The catch takes any Exception, so a missing or non-string created_at also ends up as the
		// epoch instead of aborting the constructor, and updated_at below behaves the same way.
		try{created_at = sft.parse(json_object.getString("created_at"));}
			catch(Exception e){Log.e("InstallInfo", "date parse error.");
			created_at = new Date(0);}
		try{updated_at = sft.parse(json_object.getString("updated_at"));}
			catch(Exception e){Log.e("InstallInfo", "date parse error.");
			updated_at = new Date(0);}
		JSONObject obj = json_object.getJSONObject("apk");
		apk = new ApkInfo(obj);
		// threat_hashes
		threats = new ArrayList<ThreatInfo>();
		JSONArray array = obj.has("threat_hashes") ? obj.getJSONArray("threat_hashes") : new JSONArray();
		for (int j = 0; j < array.length(); j++) {
			JSONObject threat_obj = array.getJSONObject(j);
			// Unlike the loop inside ApkInfo, a ThreatInfo that fails here is not caught, so one
			// bad entry makes the whole constructor throw.
			ThreatInfo threat = new ThreatInfo(threat_obj);
			if (!threat.disabled) {
				threats.add(threat);
			}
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
		InstallInfo tgt = (InstallInfo)o;
		return this.id==tgt.id
		&& this.device_id==tgt.device_id
		&& this.apk_id==tgt.apk_id
		&& this.installed==tgt.installed
		&& nullSafeEquals(this.created_at, tgt.created_at)
		&& nullSafeEquals(this.updated_at, tgt.updated_at)
		&& nullSafeEquals(this.apk, tgt.apk)
		&& nullSafeEquals(this.threats, tgt.threats);
	}
}
