/*
 * Holds one threat entry parsed from JSON, where only id and name are required and the rest fall
 * back to defaults. ApkInfo and InstallInfo build these from threat_hashes arrays and discard any
 * whose disabled flag is true.
 */
package jp.co.velnelix.CloudAV.CloudData;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreatInfo  implements java.io.Serializable{
	public int id;
	public String name;
	public String digest;
	public int hash_type_id;
	public Date created_at;
	public boolean disabled=false;

	// Constructor
	public ThreatInfo(JSONObject json_object) throws JSONException {
		id = json_object.getInt("id");
		name = json_object.getString("name");
		// A missing digest becomes the empty string rather than null, and a missing hash_type_id
		// leaves that field at 0.
		if (json_object.has("digest")) {
			digest = json_object.getString("digest");
		} else {
			digest = "";
		}
		if (json_object.has("hash_type_id")) {
			hash_type_id = json_object.getInt("hash_type_id");
		}
		SimpleDateFormat sft = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sft.setTimeZone(TimeZone.getTimeZone("UTC"));
		// A missing created_at leaves the field null, while an unparsable one is logged and
		// becomes the epoch, Date(0).
		if (json_object.has("created_at")) {
			try {
				created_at = sft.parse(json_object.getString("created_at"));
			} catch (ParseException pe) {
				Log.e("ThreatInfo", "date parse error.");
				created_at = new Date(0);
			}
		}
		//invalid => disabled == true
		if(json_object.has("disabled")){
			disabled = json_object.getBoolean("disabled");
		}
	}

	private static boolean nullSafeEquals(Object o1, Object o2) {
		if (o1 == null && o2 == null) {
			return true;
		} else if (o1 == null || o2 == null) {
			return false;
		} else {
			return o1.equals(o2);
		}
	}

	@Override
	public boolean equals(Object o) {
		ThreatInfo tgt = (ThreatInfo) o;

		// disabled is autoboxed to Boolean here so the shared null check can compare it.
		return this.id == tgt.id
				&& nullSafeEquals(this.name, tgt.name)
				&& nullSafeEquals(this.digest, tgt.digest)
				&& this.hash_type_id == tgt.hash_type_id
				&& nullSafeEquals(this.created_at, tgt.created_at)
				&& nullSafeEquals(this.disabled, tgt.disabled);
	}
}
