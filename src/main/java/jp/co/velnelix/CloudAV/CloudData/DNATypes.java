/*
 * Maps an archive entry path to one of the DNA type codes, and any path it does not recognise
 * gives NONE.
 */
package jp.co.velnelix.CloudAV.CloudData;

import java.util.regex.Pattern;

public class DNATypes {
	public static final int NONE=-1;
	public static final int DEX=1;
	public static final int MANIFEST=2;
	public static final int CERT=3;
	public static final int DIGESTS=4;
	public static final int ELF=5;
	public static final int X509=6;
	
	public static int getTypeByPath(String path){
		int ret=NONE;
		if(path.equals("classes.dex")){
			ret=DEX;
		}else if (path.equals("AndroidManifest.xml")){
			ret=MANIFEST;
		}else if (path.equals("META-INF/MANIFEST.MF")){
			ret=DIGESTS;
		}else if (Pattern.matches("META-INF/.*\\.RSA", path)){
			ret=CERT;
		}

		return ret;
	}

}
