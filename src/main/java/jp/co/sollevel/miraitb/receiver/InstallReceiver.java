/*
 * Watches package install and uninstall broadcasts and, on a worker thread, reports each event for
 * a package other than this app once MalwareChecker says the device is registered with the server.
 * On install it asks MalwareChecker whether the APK is malware. If so, it resets the stored clean
 * state, posts a status-bar notification that opens the app's settings screen and shows a toast.
 * It then uploads the package either way. On uninstall it uploads the package name with its hash.
 * If an upload step throws and the all-upload preference is on, the event is saved as a row in
 * tbl_malware.
 */
package jp.co.sollevel.miraitb.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.sollevel.miraitb.Constants;
import jp.co.sollevel.miraitb.R;
import jp.co.sollevel.miraitb.app.MalwareChecker;
import jp.co.sollevel.miraitb.app.MalwareDataBaseHelper;
import jp.co.sollevel.miraitb.app.WhiteListManager;
import jp.co.sollevel.miraitb.tools.DateUtil;
import jp.co.velnelix.CloudAV.Apk;

// パッケージマネージャから通知を受け取る///////////////////////////
public class InstallReceiver extends BroadcastReceiver implements Constants {
	private static final String TAG = "InstallReceiver";

	/** uninstallを行うintentを作る**/
	private static Intent createUninstallIntent(String packageName) {

	        int sdkVersion = Build.VERSION.SDK_INT;
	        Intent intent = new Intent();
	        // Above API 8 the intent opens the system app-details screen for a URI such as
	        // package:com.example.app. Older settings apps need an explicit component plus an
	        // extra, whose key differs between API 8 and earlier releases.
	        if (sdkVersion > Build.VERSION_CODES.FROYO) {
	            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
	            Uri packageUri = Uri.fromParts("package", packageName, null);
	            intent.setData(packageUri);
	        } else {

	            // 古い設定アプリにはパッケージ名をextraで渡す
	            String appPkgName = (sdkVersion == Build.VERSION_CODES.FROYO
	                    ? "pkg"
	                    : "com.android.settings.ApplicationPkgName");

	            intent.setAction(Intent.ACTION_VIEW);
	            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
	            intent.putExtra(appPkgName, packageName);
	        }

		return intent;
	}
	
	/** NotificaitonIDを時間で決める**/
	private static int getNotificationID() {
		// Builds the ID from the current time as MMddHHmmss, e.g. 31 Dec 23:59:59 gives
		// 1231235959, which fits in an int. Two notifications in the same second get the same ID,
		// so the later one replaces the earlier.
		Calendar rightNow = Calendar.getInstance();
		Date date = rightNow.getTime();
		SimpleDateFormat dataFormat = new SimpleDateFormat("MMddHHmmss");
		String forDate = dataFormat.format(date);
		int date_num = Integer.parseInt(forDate);    		//日時
		Log.d("NOTIFICATION_ID", forDate);
		
		return date_num;
	}
	
	/** タイムゾーンのついたString表記を返す**/
	private static String getTimezoneString() {
		// The DateUtil string is stored in the datetime column by writeDB.
		Date date = new Date();
		String str = DateUtil.stringFromDate(date);
		
		return str;
	}
	
	private static void notify(Context context,String message,String packageName){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        Intent intent = createUninstallIntent(packageName);
		Notification notification = null;
		
        // Both branches give a notification whose tap fires the uninstall intent. The builder path
        // is used when WhiteListManager.isApiUpper11 is true, and setLatestEventInfo on a bare
        // Notification otherwise.
        if (WhiteListManager.isApiUpper11()){
        	// Request code 0 and flags 0.
        	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        	// ※ tickerTextは通知領域のステータスバーにも表示する文字列
        	notification = new Notification.Builder(context).setSmallIcon(R.drawable.icon).setTicker(message).setContentTitle("SolleVel").setContentText(message).setWhen(System.currentTimeMillis()).setContentIntent(contentIntent).getNotification();
        }else{
        	notification = new Notification();
        	notification.icon = R.drawable.icon;
        	notification.tickerText = message;
	        notification.when = System.currentTimeMillis();// ステータスバーに表示されたときの表示時刻になる
	        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);	            
	        notification.setLatestEventInfo(context, "SolleVel", message, contentIntent);        	
        }
        
        // notify()でステータスバーに通知する
        // 引数の1つ目はnotificationの登録ID。重複しなければ何でもよい
        notificationManager.notify(getNotificationID(), notification);
		
	}
	
	/**
	 * Inserts one row into tbl_malware with upload set to "false", for sending later. The uploaded
	 * argument lands in the installed column: the install path passes "true" and the uninstall
	 * path passes "false". The insert result is ignored and the database is closed afterwards.
	 */
	public static void writeDB(Context context,String packageName,String sourcePath,String applabel,String digest,String uploaded){
		MalwareDataBaseHelper dbhelper = new MalwareDataBaseHelper(context);
		SQLiteDatabase db = dbhelper.getWritableDatabase();		
		ContentValues values = new ContentValues();
		String date = getTimezoneString();

		values.put("name", packageName);
		values.put("path", sourcePath);
		values.put("label", applabel);
		values.put("hash", digest);
		values.put("installed", uploaded);
		values.put("datetime", date );			
		values.put("upload", "false");
				
		db.insert("tbl_malware", null , values);
		db.close();
	}
	
	
	
	/*
	 * インストールまたはアンインストールが行われたことを受け取る。
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// アプリのインストール又はアンインストールの検知
		String action = intent.getAction();
		// The data string has the form "package:<name>", and the worker strips that prefix.
		final String data = intent.getDataString();
		Log.d(TAG, String.format("Action is [%s].\r\nData is [%s].", action, data));
		if(!Intent.ACTION_PACKAGE_ADDED.equals(action) && !Intent.ACTION_PACKAGE_REMOVED.equals(action)){
			//インストールとアンインストール以外は処理しない
			return;
		}
		
		try {
			// All checking and uploading runs on this new thread, so onReceive returns at once and
			// the work continues after it.
			final Thread t = new Thread(new Runnable(){
				@Override
				public void run() {
					
				//サーバ登録済みでない場合はチェックせず終了する。
				MalwareChecker mCheck = MalwareChecker.getInstance();
				// If the device is not registered, the event is dropped and nothing is uploaded or
				// queued.
				if (!mCheck.isRegistServer(context)) return;
				int pflag = PackageManager.GET_META_DATA; // メタデータを取得する。
				PackageManager packageManager = context.getPackageManager();
				//インストール時、アンインストール時両方ともに使う変数
				String packageName = data.substring("package:".length());
				PackageInfo info = null;
				String path = null;
				String label = null;
				// For a removed package this lookup normally throws NameNotFoundException. path
				// and label then stay null and are passed on as null to Apk, the log messages and
				// writeDB.
				try {
					info = packageManager.getPackageInfo(packageName, pflag);
					path = info.applicationInfo.publicSourceDir;
					label = info.applicationInfo.loadLabel(packageManager).toString();
				} catch (PackageManager.NameNotFoundException e1) {
					Log.d(TAG, String.format("[%s] is not found in package manager.", packageName));
				}
				
				// 自分自身はチェックしない
				if (packageName.equals(context.getApplicationInfo().packageName)){
					Log.d(TAG, "自分自身はチェックしません。");
					return;
				}
				
				
				boolean isAddeds = Intent.ACTION_PACKAGE_ADDED.equals(action);
				Apk apk = new Apk(path, packageName);
				
				
				// インストール時の処理///////////////////////////////////////////
				if(isAddeds){
					try {
						Log.d(TAG, "マルウェア判定開始");
						// If isMalware throws, the catch below runs and uploadPackage is skipped.
						if (mCheck.isMalware(context, apk)) {
							//キャッシュクリーン状態を取り消す。
							SharedPreferences pref = context.getSharedPreferences("LAST_MALWARE_CHECK_COMPLETE_DATE",Context.MODE_PRIVATE);
						    SharedPreferences.Editor editor = pref.edit();
						    editor.putString("LAST_MALWARE_CHECK_COMPLETE_DATE", null);
						    //キャッシュ、アプリ検査時のマルウェアフラグもクリーンでないにする
						    editor.putString("MALWARE_CLEAN", "false");
						    editor.commit();
		
						    InstallReceiver.notify(context, "ただいまインストールした" + label + "はマルウェアの可能性がありますので削除してください。SolleVel", packageName);
							Log.d(TAG, "ただいまインストールした" + label + "はマルウェアの可能性がありますので削除してください。SolleVel");
							// トーストはメインスレッドで表示する
							final String toastLabel = label;
							// Toast needs a Looper thread, so it is posted to the main looper
							// instead of being shown from this worker thread.
							new Handler(Looper.getMainLooper()).post(new Runnable(){ public void run() {
							Toast.makeText(context,"ただいまインストールした" + toastLabel + "はマルウェアの可能性がありますので削除してください。SolleVel",Toast.LENGTH_LONG).show();
							}});
						} else {
							Log.d(TAG, "マルウェアではありません。");
						}
						Log.d(TAG, "インストール情報アップロード開始");
						// Upload runs for both clean and malware results.
						mCheck.uploadPackage(context, apk);
					} catch (Exception e) {
						e.printStackTrace();
						Log.d(TAG, String.valueOf(e.getMessage()));
						//送信設定がオンかオフかチェック
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
						boolean is_upload = sp.getBoolean("PREFERENCE_KEY_ALL_UPLOAD", false);
						if(is_upload){
							Log.d(TAG, "インストールイベント送信中に例外が発生しました。");
							//DBに書き込み
							writeDB(context, packageName, path, label, null, "true");
						}else{
							Log.d(TAG, "★★★インストールイベント送信中に例外が発生しましたが、キューには追加しません。★★★");					
						}
					}
				}else{
				// アンインストール時の処理///////////////////////////////////////////
					String digest = null;
					try {
						String message = label + "が" + "アンインストールされました。";
						Log.d(TAG,message);
						// The hash is looked up by package name after removal. If getHash throws,
						// digest stays null in the queued row.
						digest = mCheck.getHash(context, packageName);
						Log.d(TAG, "uninstalled apk digest: " + digest);

						// No source path exists once the package is gone, so only the name and
						// digest are sent.
						Apk removedApk = new Apk(null, packageName, digest);
						mCheck.uploadUnistallPackage(context, removedApk);
					} catch (Exception e) {
						//送信設定がオンかオフかチェック
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
						boolean is_upload = sp.getBoolean("PREFERENCE_KEY_ALL_UPLOAD", false);
						if(is_upload){
						Log.d(TAG, "アンインストールイベント送信中に例外が発生しました。");
						Log.d(TAG, String.valueOf(e.getMessage()));
						//DBに書き込み
						writeDB(context, packageName, path, label, digest, "false");
						}else{
						Log.d(TAG, "★★★アンインストールイベント送信中に例外が発生しましたが、キューには追加しません。★★★");					
						}
					}
				}
				}});
					
			// Any exception from creating or starting the thread is swallowed, so a failed start
			// drops the event silently.
			t.start();
		} catch (Exception e) {
		}
	}
	
}
