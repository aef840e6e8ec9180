/*
 * Static string helpers for URLs, file names, key-value mapping strings, password splitting and a
 * translation from two-digit codes to letters. Each method works alone and keeps no state.
 */
package jp.co.sollevel.miraitb.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	public static String concatURL(String host, String path) {
		String ret;
		if (path == null || path.length() == 0) {
			return host;
		}
		if (host.endsWith("/")) {
			if (path.startsWith("/")) {
				ret = host + path.substring(1);
			} else {
				ret = host + path;
			}
		} else {
			if (path.startsWith("/")) {
				ret = host + path;
			} else {
				ret = host + "/" + path;
			}
		}
		return ret;
	}

	/**
	 * Lists of unequal size give null. ["a","b"] with ["1","2"] gives "a:1,b:2", and empty lists
	 * give "".
	 */
	public static String createMappingString(List<String> listComponentKey, List<String> listComponentValue) {
		String ret = null;
		if (listComponentKey.size() == listComponentValue.size()) {
			int size = listComponentKey.size();
			StringBuffer str = new StringBuffer();
			for (int i = 0; i < size; i++) {
				if (i != 0) {
					str.append(",");
				}
				str.append(listComponentKey.get(i));
				str.append(":");
				str.append(listComponentValue.get(i));
			}
			ret = str.toString();
		}
		return ret;
	}

	public static String escapeDoubleQuote(String str) {
		if (str != null && str.length() != 0) {
			return str.replace("\"", "\\\"");
		}
		return str;
	}

	public static String extractPort(String str) {
		if(str==null || str.length()==0){
			return null;
		}
		Pattern pattern = Pattern.compile(":[0-9]+/");
		Matcher m = pattern.matcher(str);
		if(m.find()){
			str = m.replaceAll("/");
		}
		return str;
	}

	public static String getExtension(String filename) {
		String ret = null;
		if (filename != null && filename.length() != 0) {
			// The extension keeps its dot and starts at the last dot, so "a.tar.gz" gives ".gz".
			// No dot gives null.
			int i = filename.lastIndexOf(".");
			if (i != -1) {
				ret = filename.substring(i);
			}
		}
		return ret;
	}

	public static String getFilename(String strUrl) {
		String fileName = "";
		if (strUrl == null) {
			return fileName;
		}
		int pos = strUrl.lastIndexOf("/");

		// 区切り文字以降の文字数を計算
		int len = strUrl.length() - (pos + 1);
		if (len >= 0) {
			fileName = strUrl.substring(pos + 1);
		}
		return fileName;
	}

	public static String getHost(String url) {
		Pattern pattern = Pattern.compile("(https?://[^/]+(:[0-9]+)?/).*");
		Matcher m = pattern.matcher(url);
		if(m.find()){
			return m.group(1);
		}
		return null;
	}

	public static String getHostName(String url) {
		Pattern pattern = Pattern.compile("(https?://[^/:]+)(:[0-9]+)?/?.*");
		Matcher m = pattern.matcher(url);
		if(m.find()){
			return m.group(1);
		}
		return null;
	}

	public static boolean isDigit(String str) {
		Pattern pattern = Pattern.compile("[0-9]+");
		Matcher m = pattern.matcher(str);
		return m.matches();
	}

	public static boolean isEmpty(String str) {
		// True only for a non-null empty string; null gives false.
		if (str == null || str.length() != 0) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isProxyCode(String str) {
		boolean ret = true;
		if (str == null || str.length() == 0) {
			ret = false;
		} else {
			// True when the first character parses as an integer, i.e. is a digit. Null or empty
			// gives false.
			String top = str.substring(0, 1);

			try {
				Integer.parseInt(top);
			} catch (Exception e) {
				ret = false;
			}
		}

		return ret;
	}

	public static boolean isURL(String str) {

		if (str.startsWith("http://") || str.startsWith("https://")) {

			return true;
		}

		return false;
	}

	/**
	 * 「キー:値」をカンマで区切ったマッピング文字列をMapに変換する
	 */
	public static Map<String, String> parseMapping(String strMapping) {
		Map<String, String> map = null;
		if (strMapping == null) {
			map = null;
		} else {
			map = new HashMap<String, String>();
			// split drops trailing empty strings, so "b:" yields one component and is stored with
			// "". Entries with no colon, or with more than one, are skipped. "a:1,b:,c" gives
			// {a=1, b=""}, and a repeated key keeps its last value.
			String[] maps = strMapping.split(",");
			for (String str : maps) {
				String[] components = str.split(":");
				if (components.length == 2) {
					map.put(components[0], components[1]);
				} else if (components.length == 1) {
					if (str.endsWith(":")) {
						map.put(components[0], "");
					}
				}
			}
		}
		return map;
	}

	public static Map<String, String> parseURLParameter(String params) {
		Map<String, String> map = null;
		if (params == null) {
			map = null;
		} else {
			map = new HashMap<String, String>();
			// Same rules, using "&" and "=". Values are not URL-decoded.
			String[] maps = params.split("&");
			for (String str : maps) {
				String[] components = str.split("=");
				if (components.length == 2) {
					map.put(components[0], components[1]);
				} else if (components.length == 1) {
					if (str.endsWith("=")) {
						map.put(components[0], "");
					}
				}
			}
		}
		return map;
	}

	public static String renameExtension(String fileName, String strExt) {
		if (fileName != null && strExt != null) {
			// strExt replaces everything from the last dot, so it must carry its own dot: "a.txt"
			// with ".log" gives "a.log", and "a" gives "a.log".
			int pos = fileName.lastIndexOf(".");
			if (pos < 0) {
				fileName = fileName + strExt;
			} else {
				fileName = fileName.substring(0, pos) + strExt;
			}
		}
		return fileName;
	}

	public static List<String> splitPassword(String strPassword, int nComponents) {
		List<String> list = new ArrayList<String>();
		if (strPassword == null || nComponents < 1) {
			list = null;
		} else {
			// The first length % n pieces get one extra character, so "abcdefg" in 3 gives "abc",
			// "de", "fg". A string shorter than n leaves empty pieces at the end. Null or n < 1
			// gives null.
			int baseCount = strPassword.length() / nComponents;
			int remaining = strPassword.length() % nComponents;
			int pos = 0;
			int next = baseCount;
			for (int i = 0; i < nComponents; i++) {
				if (remaining > 0) {
					remaining--;
					next++;
				}
				list.add(strPassword.substring(pos, next));
				pos = next;
				next += baseCount;
			}
		}
		return list;
	}

	/**
	 * プロキシーコードの変換処理
	 * 「1~26」を「a~z」にそれ以外を無処理とする
	 */
	public static String translateProxyCode(String code) {
		int codeValue = 0;
		char letter = 0;
		String strcodevalue;

		if (code == null) {
			return null;
		}
		int loopcount = code.length() / 2;
		StringBuffer ret_code = new StringBuffer();

		for (int i = 0; i < loopcount; i++) {
			// Each two-character pair from 01 to 26 becomes a to z, and anything else is copied.
			// "08051" gives "h", then "e", then the odd trailing "1", so "he1".
			strcodevalue = code.substring(i * 2, (i * 2) + 2);
			try {
				codeValue = Integer.parseInt(strcodevalue);
				if (codeValue > 0 && codeValue < 27) {
					letter = (char) (codeValue + 'a' - 1);
					ret_code.append(letter);
				} else {
					ret_code.append(strcodevalue);
				}
			} catch (Exception e) {
				ret_code.append(strcodevalue);
			}
		}
		// 最後が奇数になった場合は末尾一文字を付け足す
		if (code.length() % 2 == 1) {
			if (code.length() == 1) {
				ret_code.append(code);
			} else {
				ret_code.append(code.substring(code.length() - 1, code.length()));
			}

		}

		return ret_code.toString();
	}
}
