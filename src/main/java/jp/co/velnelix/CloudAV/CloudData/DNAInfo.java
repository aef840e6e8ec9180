/*
 * Holds one DNA entry parsed from JSON, where every key is required, so a missing id, name,
 * dna_type_id or datahash makes the constructor throw JSONException.
 */
package jp.co.velnelix.CloudAV.CloudData;

import org.json.JSONException;
import org.json.JSONObject;

public class DNAInfo implements java.io.Serializable{

	public int id=-1;
	public String name=null;
	public int dna_type=-1;
	public String datahash=null;
	
	/**
	 * The no-argument constructor keeps the field defaults: id and dna_type are -1 and both
	 * strings are null.
	 */
	public DNAInfo(){
	}

	//コンストラクタ
	public DNAInfo(JSONObject json_object)throws JSONException{
		
		id = json_object.getInt("id");
		name = json_object.getString("name");
		// The value is read from the key dna_type_id, not dna_type.
		dna_type = json_object.getInt("dna_type_id");
		datahash = json_object.getString("datahash");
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
		DNAInfo tgt = (DNAInfo)o;

	    return this.id== tgt.id
	    && nullSafeEquals(this.name, tgt.name)
	    && this.dna_type == tgt.dna_type
	    && nullSafeEquals(this.datahash, tgt.datahash);
	}
	@Override
	public String toString(){
		String ret=String.format("DNAInfo[id:%d, name:%s, dna type:%d hash:%s", id, name, dna_type, datahash);
		
		return ret;
	}
}
