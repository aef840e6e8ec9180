/*
 * Works out MIME types from the file extension of a URL, using two static tables built once when
 * the class loads: an extension-to-type map and a list of types that are never replaced. Lookup
 * keys carry a leading dot and are lowercase, so a lookup succeeds only when
 * StringUtil.getExtension returns exactly that form. correctMimeType checks a type received from
 * an Intent and replaces it with the extension-based type unless it is in the protected list.
 * getMimeType ignores any incoming type and falls back to application/octet-stream.
 */
package jp.co.sollevel.miraitb.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.sollevel.miraitb.Constants;
import jp.co.sollevel.miraitb.tools.StringUtil;

public class MimeTypeManager implements Constants{

	/** 拡張子とMIME Typeの対応表. */
	private static Map<String, String> mimetypeMap = new HashMap<String, String>();
	/** 補正を行わないMIME Type. */
	private static List<String> supportMimeType;

	/** Open MimeTypes. */
	public static final String MIMETYPE_PDF = "application/pdf";

	static {
		mimetypeMap.put(".doc", "application/msword");
		mimetypeMap.put(".xls", "application/vnd.ms-excel");

		// 一般的なMIME Type
		mimetypeMap.put(".cgi", "application/x-httpd-cgi");
		mimetypeMap.put(".tex", "application/x-tex");
		mimetypeMap.put(".zip", "application/zip");
		mimetypeMap.put(".bmp", "image/bmp");
		mimetypeMap.put(".gif", "image/gif");
		mimetypeMap.put(".jpg", "image/jpeg");
		mimetypeMap.put(".jpe", "image/jpeg");
		mimetypeMap.put(".jpeg", "image/jpeg");
		mimetypeMap.put(".png", "image/png");
		mimetypeMap.put(".svg", "image/svg+xml");
		mimetypeMap.put(".tif", "image/tiff");
		mimetypeMap.put(".tiff", "image/tiff");
		mimetypeMap.put(".ico", "image/x-icon");
		mimetypeMap.put(".pbm", "image/x-portable-bitmap");
		mimetypeMap.put(".pgm", "image/x-portable-graymap");
		mimetypeMap.put(".ppm", "image/x-portable-pixmap");
		mimetypeMap.put(".css", "text/css");
		mimetypeMap.put(".htm", "text/html");
		mimetypeMap.put(".html", "text/html");
		mimetypeMap.put(".txt", "text/plain");
		mimetypeMap.put(".xml", "text/xml");
		mimetypeMap.put(".mp4", "video/mp4");

		mimetypeMap.put(".js", "application/x-javascript");
		mimetypeMap.put(".lzh", "application/x-lzh");
		mimetypeMap.put(".ppt", "application/vnd.ms-powerpoint");
		mimetypeMap.put(".pps", "application/vnd.ms-powerpoint");
		mimetypeMap.put(".pdf", "application/pdf");
		
		mimetypeMap.put(".docx","application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		mimetypeMap.put(".xlsx","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		// ".xlsm" shares the ".xlsx" type, so a lookup cannot tell the two extensions apart.
		mimetypeMap.put(".xlsm","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		mimetypeMap.put(".pptx","application/vnd.openxmlformats-officedocument.presentationml.presentation");
		mimetypeMap.put(".ppsx","application/vnd.openxmlformats-officedocument.presentationml.slideshow");

		// このリストに含まれるMIME Typeは拡張子による補正を行わない.
		supportMimeType = new ArrayList<String>();

		// Entries are lowercase because correctMimeType lowercases the incoming type before
		// checking this list.
		supportMimeType.add(MIMETYPE_PDF);
		supportMimeType.add("application/msword");
		supportMimeType.add("application/vnd.ms-excel");
		supportMimeType.add("application/vnd.ms-powerpoint");
		
		supportMimeType.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		supportMimeType.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		supportMimeType.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
		supportMimeType.add("application/vnd.openxmlformats-officedocument.presentationml.slideshow");
	}

	/*
	 * Intentで送られてきたMimeTypeが正しいか確認を行う.
	 * (mimetypeがnullの場合はnullを返す
	 */
	public static String correctMimeType(String mime, String url) {
		String returnStr = null;

		// A null type returns null even when the URL has a known extension.
		if (mime != null) {
			returnStr = mime;
			String ext = StringUtil.getExtension(url);

			// The lowercased copy is used only for the membership check, so a kept type is
			// returned in its original case; "Application/PDF" counts as protected and is returned
			// unchanged.
			String s_mime = mime.toLowerCase();
			if (!supportMimeType.contains(s_mime)) {
				// mimeTypeがSupportされていないときのみ処理する
				String str = mimetypeMap.get(ext);
				if (null != str) {
					returnStr = str;
				}
			}
		}
		return returnStr;
	}

	/*
	 * 拡張子からMimeTypeの取得する. (mapに存在しなければapplication/octet-streamを返す)
	 */
	public static String getMimeType(String url) {
		// 拡張子を使ってMIME typeを返すようにする.
		String ext = StringUtil.getExtension(url);
		// For example, ".png" gives "image/png", and an extension with no key, such as ".webp",
		// gives application/octet-stream.
		String mimetype = mimetypeMap.get(ext);

		if (mimetype == null) {
			mimetype = "application/octet-stream";
		}
		return mimetype;
	}
}
