/*
 * Builds an app record from a JSON object, setting each scalar field only when its key is present
 * and otherwise keeping the field defaults (id -1, strings null, version_code 0). The nested
 * "dnas" and "threat_hashes" arrays become lists of DNAInfo and ThreatInfo. An entry whose own
 * constructor throws is logged and skipped, and threats flagged disabled are dropped. equals
 * compares every field and relies on the element classes' equals for the two lists.
 */
package jp.co.velnelix.CloudAV.CloudData;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkInfo implements java.io.Serializable{
	public int id=-1;
	public String apkhash=null;
	public String name=null;
	public String package_name=null;
	public String version_name=null;
	public int version_code=0;
	public ArrayList<DNAInfo> dnas=null;
	public ArrayList<ThreatInfo> threat_infos=null;
	
	//コンストラクタ
	public ApkInfo(JSONObject json_object)throws JSONException{
		JSONArray array=null;
		
		//基本情報
		if(json_object.has("id")){
			id = json_object.getInt("id");
		}
		if(json_object.has("name")){
			name = json_object.getString("name");
		}
		if(json_object.has("package")){
			package_name = json_object.getString("package");
		}
		if(json_object.has("apkhash")){
			apkhash = json_object.getString("apkhash");
		}
		if(json_object.has("version_name")){
			version_name = json_object.getString("version_name");
		}
		if(json_object.has("version_code")){
			version_code = json_object.getInt("version_code");
		}
		//DNA情報
		dnas = new ArrayList<DNAInfo>();
		if(json_object.has("dnas")){
			array = json_object.getJSONArray("dnas");
			for(int i=0;i<array.length();i++){
				// This fetch sits outside the try, so an array element that is not a JSON object
				// aborts the whole constructor with JSONException instead of being skipped.
				JSONObject obj=array.getJSONObject(i);
				DNAInfo dna;
				try{
					dna = new DNAInfo(obj);
					dnas.add(dna);
				}catch(Exception e){
					Log.i("ApkInfo",Log.getStackTraceString(e));
				}
			}
		}
		//脅威情報
		threat_infos = new ArrayList<ThreatInfo>();
		if(json_object.has("threat_hashes")){
			array = json_object.getJSONArray("threat_hashes");
			for(int i=0;i<array.length();i++){
				JSONObject obj=array.getJSONObject(i);
				ThreatInfo threat_info;
				try{
					threat_info = new ThreatInfo(obj);
					//invalid => disabled == true
					if(!threat_info.disabled){
						threat_infos.add(threat_info);
					}
				}catch(Exception e){
					Log.i("ApkInfo",Log.getStackTraceString(e));
				}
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
		ApkInfo tgt = (ApkInfo)o;

	    // The two lists match only when they hold equal elements in the same order.
	    return this.id==tgt.id
	    && nullSafeEquals(this.apkhash, tgt.apkhash)
	    && nullSafeEquals(this.name, tgt.name)
	    && nullSafeEquals(this.package_name, tgt.package_name)
	    && nullSafeEquals(this.version_name, tgt.version_name)
	    && this.version_code == tgt.version_code
	    && nullSafeEquals(this.dnas, tgt.dnas)
	    && nullSafeEquals(this.threat_infos, tgt.threat_infos);
	}
}
