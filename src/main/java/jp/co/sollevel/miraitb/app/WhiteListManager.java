package jp.co.sollevel.miraitb.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.sollevel.miraitb.R;
import jp.co.sollevel.miraitb.http.client.C1HttpClient;
import jp.co.sollevel.miraitb.tools.DeviceManager;
import jp.co.sollevel.miraitb.tools.StringUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ホワイトリスト(会社のサーバから取得するポリシー)の管理
 */
public class WhiteListManager {

	private static final String TAG = "WhiteListManager";

	/** 読み込み・チェックの状態 */
	public enum Status {
		Ready, NowLoading, Complete, NoConnection, NotFound,
		APP_BLACKLIST, ADDRESS_SETTING_ERROR, ADDRESS_BOOK_ERROR, ADDRESS_NAME_LENGTH_ERROR, ADDRESS_BOOK_ERROR0,
		VERSION_ERROR, BLACK_APPLICATION_RUNNING, MALWARE_EXIST, MALWARE_SERVER_CONNECT_ERROR,
		SESSION_KEEP_SETTING_ERROR, MALWARE_SEND_TIMEOUT
	}

	private static final WhiteListManager singleton = new WhiteListManager();

	public static WhiteListManager getInstance() {
		return singleton;
	}

	private Status status = Status.Ready;
	/** マルウェアサーバのエラー(起動は続ける) */
	private boolean malwareServerError = false;

	// ホワイトリストの設定値
	private boolean loginDialog = false;
	private boolean homepageIcon = false;
	private String homepagePath = null;
	private boolean flickInput = false;
	private int flickFailPolicy = 0;
	private String osVersion = null;
	private boolean appCheck = false;
	private boolean malwareCheck = false;
	private List<String> urlList = new ArrayList<String>();
	private List<String> loginSuccessList = new ArrayList<String>();
	private List<String> loginFailList = new ArrayList<String>();
	private List<String> allowApplicationList = new ArrayList<String>();
	private List<String> denyApplicationList = new ArrayList<String>();
	private List<String> blackApplicationList = new ArrayList<String>();
	private List<String> captureFolderList = new ArrayList<String>();
	private List<String> denyDownloadModelNameList = new ArrayList<String>();
	private List<String> denyBookmarkList = new ArrayList<String>();
	private List<String> useFileSchemeModelNameList = new ArrayList<String>();
	private List<FormAuth> formAuthList = new ArrayList<FormAuth>();

	/** ホームページのサーバ("http(s)://host[:port]/") */
	private String homepageHost = null;

	// チェック結果(アプリ名)
	private List<String> applicationBlackList = new ArrayList<String>();
	private List<String> applicationGroupBlackList = new ArrayList<String>();
	private List<String> blackApplicationNameList = new ArrayList<String>();

	private WhiteListManager() {
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * ホワイトリストを読み込み、端末のチェックを行う
	 * @return true:チェックOK
	 */
	public boolean startCheckApplicationWhiteList(Context context) {
		OriginalApplication app = (OriginalApplication) context.getApplicationContext();
		malwareServerError = false;
		status = Status.NowLoading;
		sendMessage(context, context.getString(R.string.now_loading_white_list));

		// ホワイトリストの読み込み
		String url = app.generateWhitelist();
		Log.d(TAG, "whitelist url = " + url);
		try {
			HttpResponse response = new C1HttpClient(context).executeWithCustomHeader(url);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_NOT_FOUND) {
				status = Status.NotFound;
				return false;
			}
			if (statusCode != HttpStatus.SC_OK) {
				status = Status.NoConnection;
				return false;
			}
			InputStream in = response.getEntity().getContent();
			try {
				parse(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "whitelist load error", e);
			status = Status.NoConnection;
			return false;
		} catch (Exception e) {
			// 解析できないホワイトリスト
			Log.e(TAG, "whitelist parse error", e);
			status = Status.NotFound;
			return false;
		}
		homepageHost = StringUtil.getHost(app.getHomepage() + "/");

		// OSバージョン
		if (!VersionCheckUtil.allowed(Build.VERSION.RELEASE, osVersion)) {
			status = Status.VERSION_ERROR;
			return false;
		}

		// インストール済みアプリ・起動中のアプリ
		sendMessage(context, "アプリケーションをチェック中です...");
		if (!checkInstalledApplications(context)) {
			status = Status.APP_BLACKLIST;
			return false;
		}
		if (!checkRunningApplications(context)) {
			status = Status.BLACK_APPLICATION_RUNNING;
			return false;
		}

		// マルウェア
		if (malwareCheck) {
			sendMessage(context, "マルウェアをチェック中です...");
			try {
				if (!MalwareChecker.getInstance().checkInstalledApplications(context)) {
					status = Status.MALWARE_EXIST;
					return false;
				}
			} catch (SocketTimeoutException | ConnectTimeoutException e) {
				Log.e(TAG, "malware check timeout", e);
				status = Status.MALWARE_SEND_TIMEOUT;
				return false;
			} catch (IOException e) {
				// サーバに接続できない
				Log.e(TAG, "malware server connect error", e);
				status = Status.MALWARE_SERVER_CONNECT_ERROR;
				return false;
			} catch (Exception e) {
				// サーバの応答エラー：警告を出して起動を続ける
				Log.e(TAG, "malware server error", e);
				malwareServerError = true;
			}
		}

		status = Status.Complete;
		return true;
	}

	/**
	 * チェック中のメッセージをStartCheckActivityへ通知する
	 */
	private void sendMessage(Context context, String message) {
		Intent intent = new Intent("STATUS_CHANGE");
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}

	/**
	 * ユーザがインストールしたアプリをチェックする
	 * @return true:禁止アプリなし
	 */
	private boolean checkInstalledApplications(Context context) {
		applicationBlackList = new ArrayList<String>();
		applicationGroupBlackList = new ArrayList<String>();
		for (AppData appData : DeviceManager.getApplicationList(context, true)) {
			String packageName = appData.getPackageName();
			String label = appData.getLabel();
			if (packageName.equals(context.getPackageName())) {
				continue;
			}
			if (denyApplicationList.contains(packageName)) {
				// ホワイトリストに含まれるが許可されないアプリ
				if (!applicationGroupBlackList.contains(label)) {
					applicationGroupBlackList.add(label);
				}
			} else if (appCheck && !allowApplicationList.contains(packageName)) {
				// ホワイトリストに含まれないアプリ
				if (!applicationBlackList.contains(label)) {
					applicationBlackList.add(label);
				}
			}
		}
		return applicationBlackList.isEmpty() && applicationGroupBlackList.isEmpty();
	}

	/**
	 * 起動禁止アプリが起動していないかチェックする
	 * @return true:起動していない
	 */
	private boolean checkRunningApplications(Context context) {
		blackApplicationNameList = new ArrayList<String>();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return true;
		}
		PackageManager pm = context.getPackageManager();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			for (String black : blackApplicationList) {
				if (process.processName.equals(black) || process.processName.startsWith(black + ":")) {
					String label = black;
					try {
						label = pm.getApplicationLabel(pm.getApplicationInfo(black, 0)).toString();
					} catch (PackageManager.NameNotFoundException e) {
						// パッケージ名のまま表示
					}
					if (!blackApplicationNameList.contains(label)) {
						blackApplicationNameList.add(label);
					}
				}
			}
		}
		return blackApplicationNameList.isEmpty();
	}

	/**
	 * ホワイトリスト(XML)を解析し、メニューを登録する
	 */
	private void parse(InputStream in) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();

		loginDialog = "true".equals(text(root, "loginDialog"));
		homepageIcon = "true".equals(text(root, "homepageIcon"));
		homepagePath = text(root, "homepagePath");
		flickInput = "true".equals(text(root, "flickInput"));
		String policy = text(root, "flickFailPolicy");
		flickFailPolicy = policy == null ? 0 : Integer.parseInt(policy);
		osVersion = text(root, "osVersion");
		appCheck = "true".equals(text(root, "appCheck"));
		malwareCheck = "true".equals(text(root, "malwareCheck"));
		urlList = texts(root, "url");
		loginSuccessList = texts(root, "loginSuccess");
		loginFailList = texts(root, "loginFail");
		allowApplicationList = texts(root, "allowApp");
		denyApplicationList = texts(root, "denyApp");
		blackApplicationList = texts(root, "blackApp");
		captureFolderList = texts(root, "captureFolder");
		denyDownloadModelNameList = texts(root, "denyDownloadModel");
		denyBookmarkList = texts(root, "denyBookmark");
		useFileSchemeModelNameList = texts(root, "useFileSchemeModel");

		formAuthList = new ArrayList<FormAuth>();
		NodeList nodes = root.getElementsByTagName("formAuth");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			FormAuth formAuth = new FormAuth();
			formAuth.setServiceCode(attr(e, "serviceCode"));
			formAuth.setUrl(attr(e, "url"));
			formAuth.setIdName(attr(e, "idName"));
			formAuth.setPwdName(attr(e, "pwdName"));
			formAuth.setOnclick(attr(e, "onclick"));
			formAuthList.add(formAuth);
		}

		MenuListManager menuListManager = MenuListManager.getInstance();
		menuListManager.reset();
		nodes = root.getElementsByTagName("menu");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			MenuInfo menu = new MenuInfo();
			menu.setUrl(attr(e, "url"));
			menu.setTitle(attr(e, "title"));
			menu.setStyle(attr(e, "style"));
			menu.setOnclick(attr(e, "onclick"));
			menu.setAutoComplete("true".equals(attr(e, "autoComplete")));
			// 入力項目の指定がなければnull(画面の入力項目を使う)
			NodeList inputs = e.getElementsByTagName("input");
			if (inputs.getLength() > 0) {
				List<AutoLoginFormItem> items = new ArrayList<AutoLoginFormItem>();
				for (int j = 0; j < inputs.getLength(); j++) {
					Element input = (Element) inputs.item(j);
					items.add(new AutoLoginFormItem(attr(input, "inputType"), attr(input, "type"),
							attr(input, "key"), attr(input, "param")));
				}
				menu.setInputNameList(items);
			}
			menuListManager.addMenuInfo(menu);
		}
	}

	/** 最初の要素の文字列(なければnull) */
	private static String text(Element root, String tag) {
		NodeList nodes = root.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	/** 全要素の文字列 */
	private static List<String> texts(Element root, String tag) {
		List<String> list = new ArrayList<String>();
		NodeList nodes = root.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add(nodes.item(i).getTextContent().trim());
		}
		return list;
	}

	/** 属性値(なければnull) */
	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/**
	 * 遷移してよいURLか。ホームページのサーバ、&lt;url&gt;、メニューのURLで始まるURLを許可する
	 */
	public boolean checkUrlWhiteList(String url) {
		if (url == null) {
			return false;
		}
		if (homepageHost != null && url.startsWith(homepageHost)) {
			return true;
		}
		for (String prefix : urlList) {
			if (url.startsWith(prefix)) {
				return true;
			}
		}
		return MenuListManager.getInstance().getMenuInfo(url) != null;
	}

	/** C1ログインダイアログを使うか */
	public boolean showLoginDialog() {
		return loginDialog;
	}

	/** ホームボタンを表示するか */
	public boolean showHomepageIcon() {
		return homepageIcon;
	}

	/** ホームボタンで開くパス(ホームページからの相対) */
	public String getHomepagePath() {
		return homepagePath;
	}

	/** フリック(画像キー)パスワード入力を使うか */
	public boolean isFlickInput() {
		return flickInput;
	}

	/** ログイン失敗で設定を消去するまでの回数 */
	public int getFlickFailPolicy() {
		return flickFailPolicy;
	}

	/** ログイン成功を示すURLか */
	public boolean isLoginSuccess(String url) {
		return contains(url, loginSuccessList);
	}

	/** ログイン失敗を示すURLか */
	public boolean isLoginFail(String url) {
		return contains(url, loginFailList);
	}

	private static boolean contains(String url, List<String> patterns) {
		if (url != null) {
			for (String pattern : patterns) {
				if (url.contains(pattern)) {
					return true;
				}
			}
		}
		return false;
	}

	/** マルウェアサーバのエラーがあったか(起動は続ける) */
	public boolean isMalwareServerError() {
		return malwareServerError;
	}

	/** 前面に出てよいアプリ(パッケージ名) */
	public List<String> getAllowApplicationList() {
		return allowApplicationList;
	}

	/** ホワイトリストに含まれないインストール済みアプリ(アプリ名) */
	public List<String> getApplicationBlackList() {
		return applicationBlackList;
	}

	/** ホワイトリストで許可されないインストール済みアプリ(アプリ名) */
	public List<String> getApplicationGroupBlackList() {
		return applicationGroupBlackList;
	}

	/** 起動中の起動禁止アプリ(アプリ名) */
	public List<String> getBlackApplicationNameList() {
		return blackApplicationNameList;
	}

	/** 削除するスクリーンショットのフォルダ */
	public List<String> getCaptureFolderList() {
		return captureFolderList;
	}

	/** ダウンロード禁止の機種名(User-Agentに含まれる文字列) */
	public List<String> getDenyDownloadModelNameList() {
		return denyDownloadModelNameList;
	}

	/** ブックマーク禁止のホスト(後方一致) */
	public List<String> getDenyBookmarkList() {
		return denyBookmarkList;
	}

	/** アップロードにfileスキームを使う機種("メーカー|機種") */
	public List<String> getUseFileSchemeModelNameList() {
		return useFileSchemeModelNameList;
	}

	/** フォーム自動ログインの定義 */
	public List<FormAuth> getFormAuthList() {
		return formAuthList;
	}

	/** Android3.0以上 */
	public static boolean isApiUpper11() {
		return Build.VERSION.SDK_INT >= 11;
	}

	/** Android4.0以上 */
	public static boolean isApiUpper14() {
		return Build.VERSION.SDK_INT >= 14;
	}

	/** Android5.0以上 */
	public static boolean isApiUpper21() {
		return Build.VERSION.SDK_INT >= 21;
	}
}
