/*
 * Wraps a cloud API client so an Android app can register an account, upload an installed APK's
 * details and selected archive entries, read back threat results, and fetch or cache the device's
 * install log. The constructor initialises the shared HTTP client holder with the given key store,
 * and setProxySetting later adjusts that same holder. collectApkInfo first asks the server whether
 * the APK hash is known, then hands each entry to uploadDnaIfMissing, which skips entries already
 * in the server's list. lookupApk runs that upload and then rereads the server record for threat
 * results. getInstallLog fetches logs and stores the client's latest JSON and server date in the
 * Cloud_Storage preferences, which the two cache getters read back.
 */
package jp.co.velnelix.CloudAV;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.velnelix.CloudAV.CloudData.ApkInfo;
import jp.co.velnelix.CloudAV.CloudData.DNAInfo;
import jp.co.velnelix.CloudAV.CloudData.DNATypes;
import jp.co.velnelix.CloudAV.CloudData.Description;
import jp.co.velnelix.CloudAV.CloudData.InstallInfo;
import jp.co.velnelix.CloudAV.CloudData.ThreatInfo;

import org.apache.http.client.ClientProtocolException;

/**
 * クラウドAVエンジンのSDK APIクラス
 */
public class AVEngine {
	public final static String AVSDK_VERSION = "1.1.5";
	
	/**
	 * Sends every server request, and also holds the latest install-log JSON and server date that
	 * saveCacheInstallLog persists.
	 */
	private CloudApiClient api = null;
	private PackageManager packageManager = null;
	/**
	 * Used to build DeviceInfo for server calls and to open the Cloud_Storage preferences.
	 */
	private Context context = null;
	
	/**
	 * コンストラクタ
	 * @param serverUri ベースとなるURI
	 * @param context コンテキスト
	 * @param keyStore SSL鍵の入ったキーストアのインスタンス
	 */
	public AVEngine(URI serverUri, Context context, KeyStore keyStore) {
		api = new CloudApiClient(serverUri);
		packageManager = context.getPackageManager();
		this.context = context;

		// Runs after the API client is created, so the HTTP settings are in place before any
		// method here sends a request.
		HttpClientHolder.getInstance().init(keyStore);
	}

	/**
	 * Dnaファイルがなければアップロードする
	 *
	 * @param apk Apk
	 * @param name dnaデータのエントリ名
	 * @param dnaType dnaの種別
	 * @param dnaData アップロードするデータ
	 * @param dnas ServerのDnaInfo
	 * @return アップロードに成功したら true
	 */
	private boolean uploadDnaIfMissing(Apk apk, String name, int dnaType, byte[] dnaData, ArrayList<DNAInfo> dnas) {
		// Returns true only when an upload was attempted and did not throw, so false means either
		// the entry was already on the server or the upload failed.
		boolean uploaded = false;
		
		boolean dnaExists = false;
		// A null list means the APK was just registered in this run, so no entry counts as present
		// and each one is uploaded.
		if (dnas != null) {
			for (DNAInfo dna : dnas) {
				// An entry counts as present only if both its type and its name match; the same
				// name under another type is still uploaded.
				if (dna.dna_type == dnaType && name.equals(dna.name)) {
					dnaExists = true;
					break;
				}
			}
		}
		
		if(dnaExists){
			Log.i(AVEngine.class.getSimpleName(), String.format("[%s] alreay exists in cloud.",name));
		}
		else {
			// Upload errors are logged and not rethrown, so one failed entry does not stop
			// collectApkInfo from trying the remaining entries.
			try {
				api.uploadDnaData(apk.getHash(), name, dnaType, dnaData);
				uploaded = true;
			} catch (Exception e) {
				Log.e(AVEngine.class.getSimpleName(), Log.getStackTraceString(e));
			}
			Log.i(AVEngine.class.getSimpleName(), String.format((uploaded ? "%s is uploaded." : "failed to upload %s"), name));
		}
		return uploaded;
	}
	
	/**
	 * Apkの情報を収集しDnaに含まれる各情報をクラウドにアップロードする。
	 * 
	 * @param apk 対象のApk
	 * @throws PackageManager.NameNotFoundException パッケージマネージャに登録されていないパッケージを指定された
	 * @throws IOException ネットワーク処理でエラーが起こった
	 * @throws MalformedRequestError サーバに送ったリクエストが不正
	 * @throws ServerResponseException 想定しないレスポンスが戻ってきた場合
	 */
	public void collectApkInfo(Apk apk) throws PackageManager.NameNotFoundException,
			IOException, ServerResponseException, MalformedRequestError {
		Log.d(AVEngine.class.getSimpleName(), "enter collectApkInfo()");
		
		String packageName = apk.getPackageName();

		// ApkInfo
		String apkFilePath = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
				.applicationInfo.publicSourceDir;
		// All the getPackageInfo lookups run before any server request, so a package that isn't
		// installed throws NameNotFoundException without any network traffic.
		String appName = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
				.applicationInfo.loadLabel(packageManager).toString();
		String versionCode = String.valueOf(packageManager.getPackageInfo(
				packageName, PackageManager.GET_META_DATA).versionCode);
		String versionName = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName;
		String apkHash = apk.getHash();
		
		// A non-null record means the server already has this hash, and its dnas list decides
		// which entries are skipped; otherwise the APK info is uploaded and dnas stays null, so
		// every entry below is sent.
		ApkInfo apkInfo = api.getApkInfo(apkHash);
		ArrayList<DNAInfo> dnas = null;
		if(apkInfo != null) {
			Log.i(AVEngine.class.getSimpleName(), String.format("%s already exists in cloud.",packageName));
			dnas = apkInfo.dnas;
		}
		else {
			api.uploadApkInfo(apkFilePath, packageName, appName, versionCode, versionName, apkHash);
		}
		
		ArrayList<String> successfullyUploadedList = new ArrayList<String>();
		
		// AndroidManifest
		if(apk.contains("AndroidManifest.xml")){
			// Each fixed-name entry is uploaded only when the archive contains it; a missing entry
			// is only logged.
			if(uploadDnaIfMissing(apk, "AndroidManifest.xml", DNATypes.MANIFEST, apk.getEntry("AndroidManifest.xml"), dnas)) {
				successfullyUploadedList.add("AndroidMannifest.xml");
			}
		}
		else {
			Log.i(AVEngine.class.getSimpleName(), "AndroidManifest.xml is not contained in apk.");
		}

		// classes.dex
		if(apk.contains("classes.dex")){
			if(uploadDnaIfMissing(apk, "classes.dex", DNATypes.DEX, apk.getEntry("classes.dex"), dnas)) {
				successfullyUploadedList.add("classes.xml");
			}
		}
		else {
			Log.i(AVEngine.class.getSimpleName(), "classes.dex is not contained in apk.");
		}
		
		// META-INF/MANIFEST.MF
		if(apk.contains("META-INF/MANIFEST.MF")){
			if(uploadDnaIfMissing(apk, "META-INF/MANIFEST.MF", DNATypes.DIGESTS, apk.getEntry("META-INF/MANIFEST.MF"), dnas)) {
				successfullyUploadedList.add("META-INF/MANIFEST.xml");
			}
		}
		else {
			Log.i(AVEngine.class.getSimpleName(), "META-INF/MANIFEST.MF is not contained in apk.");
		}
		
		// META-INF/.*\\.RSA
		String uniqueRsa = apk.findFileOneByName("META-INF/.*\\.RSA");
		// The search takes a regular expression; a null result means no RSA signature file
		// matched, and that is only logged.
		if(uniqueRsa!=null) {
			if(uploadDnaIfMissing(apk, uniqueRsa, DNATypes.CERT, apk.getEntry(uniqueRsa), dnas)) {
				successfullyUploadedList.add(uniqueRsa);
			}
		} else {
			Log.i(AVEngine.class.getSimpleName(), "META-INF/***.rsa is not contained in apk.");
		}
		
		// X.509証明書のアップロード
		ArrayList<String> x509EntryNames = apk.findX509Files();
		for(String x509EntryName : x509EntryNames) {
			Log.v(AVEngine.class.getSimpleName(), "x509 found: " + x509EntryName);
			// X.509 entries upload the bytes returned by extractX509Data rather than the raw
			// entry, stored under the entry's name.
			if(uploadDnaIfMissing(apk, x509EntryName, DNATypes.X509, apk.extractX509Data(x509EntryName), dnas)) {
				successfullyUploadedList.add(x509EntryName);
			}
		}
		
		// ネイティブライブラリのアップロード
		ArrayList<String> elfFilenames = apk.findELFFiles();
		for(String elfFilename : elfFilenames) {
			Log.v(AVEngine.class.getSimpleName(), "ELF found: " + elfFilename);
			// Each native library is checked against the server list on its own, by its path
			// within the archive.
			if(uploadDnaIfMissing(apk, elfFilename, DNATypes.ELF, apk.getEntry(elfFilename), dnas)) {
				successfullyUploadedList.add(elfFilename);
			}
		}
	}

	/**
	 * Install Logから詳細を調べたいパッケージのapkhashを取得する
	 * @param packageName パッケージ名
	 * @return apkhash
	 * @throws ClientProtocolException
	 * @throws ServerResponseException
	 * @throws IOException
	 */
	public String getApkHashFromInstallLog(String packageName)
			throws ClientProtocolException, ServerResponseException, IOException {
		String hash = null;
		// This makes a fresh server call each time, which also rewrites the cached install log.
		InstallInfoArray installInfos = getInstallLog();
		if (installInfos != null) {
			Date date = null;
			for (InstallInfo info : installInfos) {
				if (info.apk.package_name.equals(packageName)) {
					// Keeps the hash from the entry with the latest updated_at; because before is
					// strict, the first of two equal dates wins. Returns null when no entry has
					// this package name.
					if (date == null || date.before(info.updated_at)) {
						date = info.updated_at;
						hash = info.apk.apkhash;
					}
				}
			}
		}
		return hash;
	}

	/**
	 * Install Logのキャッシュを取得する(キャッシュは鮮度が低い)
	 * @return InstallInfoArray
	 */
	public InstallInfoArray getCacheInstallLog() {
		SharedPreferences prefs = context.getSharedPreferences("Cloud_Storage", Context.MODE_PRIVATE);
		// When nothing has been saved yet, the stored text defaults to an empty JSON array, which
		// is what gets parsed.
		return CloudApiClient.parseInstallInfos(prefs.getString("CacheInstallLog", "[]"));
	}

	/**
	 * Install Logキャッシュの日付を取得する
	 * @return キャッシュ日付
	 */
	public long getCacheInstallLogDate() {
		SharedPreferences prefs = context.getSharedPreferences("Cloud_Storage", Context.MODE_PRIVATE);		
		// Zero means no cache date has been stored yet.
		return prefs.getLong("CacheDate", 0);
	}

	/**
	 * Install Logをクラウドから取得する
	 * @return InstallInfoArray
	 * @throws ClientProtocolException
	 * @throws ServerResponseException
	 * @throws IOException
	 */
	public InstallInfoArray getInstallLog()
			throws ClientProtocolException, ServerResponseException, IOException {
		DeviceInfo deviceInfo = new DeviceInfo(context);
		InstallInfoArray installInfos = api.getInstallLogs(deviceInfo);
		// The cache is written from the client's own record of the last response, not from
		// installInfos, so it runs after getInstallLogs has returned.
		saveCacheInstallLog();
		return installInfos;
	}

	/**
	 * Install log情報のハッシュマップを返す
	 * @return apk_hash→InstallInfoのマップ。取得できなければnull
	 * @throws IOException
	 * @throws ServerResponseException
	 * @throws ClientProtocolException
	 */
	public HashMap<String, InstallInfo> getInstallLogAsHash()
			throws ClientProtocolException, ServerResponseException, IOException {
		InstallInfoArray installInfos = getInstallLog();
		HashMap<String, InstallInfo> hashMap = null;
		if(installInfos!=null) {
			hashMap = new HashMap<String, InstallInfo>();
			for(InstallInfo info : installInfos) {
				// Keyed by APK hash; if two entries share a hash, the later one in the list
				// replaces the earlier.
				hashMap.put(info.apk.apkhash, info);
			}
		}
		return hashMap;
	}

	/**
	 * apkHashに含まれるthreat_nameの説明文を取得する
	 * @param apkHash apkhash，SHA1
	 * @param threatName threat name
	 * @return threat description
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws ServerResponseException
	 */
	public String getThreatDescription(String apkHash, String threatName)
			throws ClientProtocolException, IOException,
			ServerResponseException {		
		Description desc = api.getThreatDescription(apkHash, threatName);
		// Returns null when the server gave no description.
		return desc != null ? desc.description : null;
				
	}

	/**
	 * Apkの情報をアップロードした上で、クラウドから検査結果を取得する
	 * 
	 * @param apk 対象のApk
	 * @return ThreatInfoのリスト。なければ空リスト
	 * @throws IOException
	 * @throws ServerResponseException
	 */
	public ArrayList<ThreatInfo> lookupApk(Apk apk) throws IOException, ServerResponseException {
		Log.d(AVEngine.class.getSimpleName(), "enter lookupApk()");

		// 先にアップロード
		try {
			// Uploading first lets the server hold the entries before the results are read. An
			// uninstalled package or a rejected request is ignored and the lookup goes on, while
			// IOException and ServerResponseException still propagate.
			collectApkInfo(apk);
		} catch (PackageManager.NameNotFoundException e) {
		} catch (MalformedRequestError e) {
		}
		
		ArrayList<ThreatInfo> threatInfos;
		// The record is fetched again after the uploads. An unknown hash gives a new empty list
		// rather than null.
		ApkInfo apkinfo = api.getApkInfo(apk.getHash());
		if(apkinfo != null) {
			threatInfos = apkinfo.threat_infos;
		}
		else {
			threatInfos = new ArrayList<ThreatInfo>();
		}
		return threatInfos;
	}

	/**
	 * クラウドにアカウントを新規登録。
	 *
	 * 登録の成功時のみアカウント情報(account,password)が取得できる。
	 * 
	 * @return 新規作成されたアカウント情報(account, password)
	 * @throws ClientProtocolException
	 * @throws ServerResponseException
	 *             サーバーのレスポンス異常
	 * @throws MalformedRequestError
	 * @throws IOException
	 */
	public Map<String, String> registerAccount()
			throws ClientProtocolException, ServerResponseException,
			MalformedRequestError, IOException {
		// The account ID and password are both random UUID strings made on the device. They are
		// returned only if registration does not throw and are not kept here, so the caller must
		// store them and pass them to setAccountInfo.
		String newAccountId = UUID.randomUUID().toString();
		String newPassword = UUID.randomUUID().toString();
		DeviceInfo deviceInfo = new DeviceInfo(context);
		api.registerAccount(newAccountId, newPassword, deviceInfo);

		Map<String, String> newCredentials = new HashMap<String, String>();
		newCredentials.put("account", newAccountId);
		newCredentials.put("password", newPassword);
		return newCredentials;
	}

	/**
	 * 最新のインストールログの取得結果をキャッシュに保存する。
	 * Cloud_StorageのCacheInstallLogに保存，取得日はCacheDateに保存する。
	 */
	public void saveCacheInstallLog() {
		SharedPreferences.Editor editor = context.getSharedPreferences("Cloud_Storage", Context.MODE_PRIVATE).edit();
				
		// Saves the client's latest install-log JSON and the server date in epoch milliseconds;
		// commit writes both synchronously as one edit.
		editor.putString("CacheInstallLog", api.getInstallLogJson());
		editor.putLong("CacheDate", api.getServerDate().getTime());
		editor.commit();
	}

	/**
	 * 認証情報のセット
	 *
	 * アカウントを新規登録した場合はここでセット。
	 * 
	 * @param inosAccountId クラウドアカウントID
	 * @param inosPassword　クラウドアカウントパスワード
	 */
	public void setAccountInfo(String inosAccountId, String inosPassword) {
		// Credentials are held by the API client and used for its later requests.
		api.setCredentials(inosAccountId, inosPassword);
	}

	/**
	 * プロキシーセッティングをセットする。
	 * @param proxy
	 * @param proxyPort
	 */
	public void setProxySetting(String proxy, int proxyPort) {
		HttpClientHolder.getInstance().setProxy(proxy, proxyPort);
	}

	/**
	 * クラウドにインストールしたApkのログをアップロードする
	 * 
	 * @param apk APK
	 * @param installed インストールされているか否か
	 * @throws MalformedRequestError 想定しないリクエストの場合
	 * @throws IOException ネットワーク通信エラー
	 * @throws ServerResponseException 想定しないレスポンスが戻ってきた場合
	 */
	public void uploadInstalledLog(Apk apk, boolean installed) throws ClientProtocolException, MalformedRequestError, ServerResponseException, IOException {
			// Passes null for the latest-info map, leaving its handling to the client.
			uploadInstalledLog(apk, installed, null);
	}

	/**
	 * クラウドにインストールしたApkのログをアップロードする。
	 * 
	 * @param apk APK
	 * @param installed インストールされているか否か
	 * @param latestInfo 最新のインストールログ(apk_hash→InstallInfo)
	 * @throws MalformedRequestError 想定しないリクエストの場合
	 * @throws IOException ネットワーク通信エラー
	 * @throws ServerResponseException 想定しないレスポンスが戻ってきた場合
	 */
	public void uploadInstalledLog(Apk apk, boolean installed, HashMap<String, InstallInfo> latestInfo) throws ClientProtocolException, MalformedRequestError, ServerResponseException, IOException {
		Log.i(AVEngine.class.getSimpleName(), "enter uploadInstalledLog()");
		String apk_hash = apk.getHash();
		api.uploadInstallLog(apk_hash, installed, latestInfo);
	}
}
