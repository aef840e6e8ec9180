/*
 * Handles WebView download requests. onDownloadStart checks that a document viewer is installed
 * and that the device model is not on the deny list, then starts a background thread that fetches
 * the file through C1HttpClient and writes it under the app's files directory. The worker thread
 * and a UI-thread Handler share the volatile counters mTotalLength, mProgress, mMaxProgress and
 * mStopDownload; the handler polls them every 100 ms to drive a horizontal ProgressDialog. When
 * the stream completes, the worker posts startActivityViewer, which opens the file in the built-in
 * PdfActivity, in a viewer chosen from a dialog, or in the first installed viewer. Failures post
 * DOWNLOAD_FAILED, which replaces the progress dialog with an error dialog.
 */
package jp.co.sollevel.miraitb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import android.net.WebAddress;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import jp.co.sollevel.miraitb.app.DocumentViewerManager;
import jp.co.sollevel.miraitb.app.MimeTypeManager;
import jp.co.sollevel.miraitb.app.OriginalApplication;
import jp.co.sollevel.miraitb.app.WhiteListManager;
import jp.co.sollevel.miraitb.http.client.C1HttpClient;
import jp.co.sollevel.miraitb.log.DLog;
import jp.co.sollevel.miraitb.tools.StringUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Acts as the WebView's DownloadListener and keeps the dialogs and handlers from the constructor
 * for its whole life. mMimeType and mDownloadFileName are overwritten by each download.
 */
public class DownloadManager implements DownloadListener, Constants {

    private static final String TAG = "DownloadManager";
	private BizReisen mBrowser;
	private OriginalApplication mApp;
	
	/**
	 * Byte length reported by the response entity, or -1 when it is unknown. The progress handler
	 * compares mTotalLength against it to decide when to dismiss the dialog. The onDownloadStart
	 * parameter of the same name hides this field and is only logged.
	 */
	private long contentLength;

	/** ステータスコード：ダウンロード失敗 */
	private static final int DOWNLOAD_FAILED = -1;
	/** 外部ビューワ起動のリクエストコード */
	static final int REQUEST_CODE_CALL_PICKUP_APPLI_FROM_BIZ_REISEN = 100;
	/** ダウンロードの停止フラグ */
	private volatile boolean mStopDownload = false;

	/** 進捗状態のプログレスダイアログ */
	private ProgressDialog mProgressDialog;
	/** 進捗状態の判断用ハンドラ */
	private Handler mProgressHandler;
	/** UIスレッドへ処理を渡すハンドラ */
	private Handler mHandler;
	/** ダウンロード失敗通知ダイアログ */
	private AlertDialog mDownloadFailedDialog;

	/**
	 * Maximum progress in thousands of bytes, written by the worker and read by the UI handler,
	 * hence volatile.
	 */
	private volatile int mMaxProgress;
	/**
	 * Last progress value shown, in thousands of bytes. A value of 0 tells the handler to set the
	 * maximum and show the dialog.
	 */
	private volatile int mProgress;
	/**
	 * Bytes written to the file so far, updated after every chunk by the worker loop.
	 */
	private volatile long mTotalLength;
	private String mMimeType;
	private String mDownloadFileName;
	/**
	 * Used both as the BufferedInputStream buffer size and as the read chunk size.
	 */
	private final int BUFFER_SIZE = 1024;
	
	/**
	 * The no-argument Handler constructors bind to the calling thread's Looper, so this must run
	 * on the UI thread for posted work and dialogs to run there.
	 */
	public DownloadManager(BizReisen browser) {
		mHandler = new Handler();
		mBrowser = browser;
		mApp = (OriginalApplication)mBrowser.getApplication();
		mProgressDialog = new ProgressDialog(mBrowser);
		mProgressDialog.setTitle(R.string.progress_dialog_title);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		// Cancelling only raises mStopDownload. The worker notices it after its next read and
		// stops writing, and the handler resets the counters on its next tick.
		mProgressDialog.setButton2(mBrowser.getText(R.string.progress_dialog_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mStopDownload = true;
				mProgressDialog.setProgress(0);
				mProgressDialog.dismiss();
			}
		});
		
		// Polling loop on the UI thread. Message 0 starts it, and each default branch posts itself
		// again until the download finishes or is cancelled.
		mProgressHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what) {
				/** ダウンロード失敗時のステータスコード */
				case DOWNLOAD_FAILED:
					mProgressDialog.dismiss();
					mDownloadFailedDialog.show();
					break;

				default:
					// A cancelled download clears the counters and does not post again, which ends
					// the polling.
					if (mStopDownload == true) {
						mProgress = 0;
						mMaxProgress = 0;
						break;
					}
					// The first tick, with mProgress reset to 0 by onDownloadStart, sets the
					// maximum and shows the dialog. This repeats while fewer than 1000 bytes have
					// arrived, because mProgress stays 0 until then.
					if (mProgress == 0) {
						mProgressDialog.setMax(mMaxProgress);
						mProgressDialog.show();
						Log.d(TAG, "show");
					}

					// The full length has been written, so the dialog closes and the counters
					// reset for the next download. With a contentLength of -1, this is true on the
					// very first tick.
					if (mTotalLength >= contentLength) {
						mProgressDialog.setProgress(0);
						mProgressDialog.dismiss();
						Log.d(TAG, "dismiss");
						mProgress = 0;
						mMaxProgress = 0;
					} else {
						Log.d(TAG, "mProgress=" + mProgress);
						// Converts bytes to thousands and adds only the difference. Example: with
						// contentLength 250000 the max is 250; after 73500 bytes, 73 minus the
						// previous mProgress is added.
						mProgressDialog.incrementProgressBy((int)mTotalLength/1000 - mProgress);
						mProgress =  (int)mTotalLength/1000;
						mProgressHandler.sendEmptyMessageDelayed(0, 100);
					}
					break;
				}
			}
		};
		
		// Built once and reused for every failure. The empty OK listener leaves the default
		// behaviour of closing the dialog.
		mDownloadFailedDialog = new AlertDialog.Builder(mBrowser)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.download_error)
		.setMessage(R.string.downloadfailed)
		.setPositiveButton(R.string.dialog_ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
					int whichButton) {
				}
			})
		.create();
	}

	/**
	 * url のファイルを開くIntentを生成
	 * @param url
	 * @param mimetype
	 * @return
	 */
	private Intent createIntent(String url, String mimetype) {
		// The caller sets the target package or passes the intent to a chooser.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), mimetype);
		return intent;
	}

	/**
	 * ダウンロードする処理。
	 * 受け取った url で、ダウンロードを行う。
	 * 例外発生時はダウンロードに失敗したというエラーダイアログを表示する。
	 * @param url
	 * @param userAgent
	 * @param cookies
	 * @param filename
	 */
	private void downloadByApacheModuleWithProgress(String url, String userAgent, String cookies, String filename) {
		// Runs on the worker thread. Every UI change is posted through mHandler so that it runs on
		// the UI thread.
		C1HttpClient client = new C1HttpClient(mBrowser);
		BufferedInputStream bi  = null;
		FileOutputStream fos = null;

		try {
			DLog.log("downloadByApacheModuleWithProgress url = "+url);
			HttpResponse response = client.executeWithCustomHeader(url);
			int status = response.getStatusLine().getStatusCode();
			DLog.log("Status code = " + status);
			// The Content-Type header is read only when onDownloadStart received no mimetype. The
			// header value is compared whole, so a value with parameters such as a charset matches
			// none of the types below.
			if(mMimeType == null || mMimeType.length() == 0) {
				Header[] headers = response.getHeaders("Content-Type");
				if (headers.length > 0) {
					Header header = headers[0];
					mMimeType = header.getValue();
					DLog.log("downloadByApacheModuleWithProgress mMimeType = " + mMimeType);
					//MimeTypeが取れなくてfilenameに拡張子がついてない場合、ここでfilenameに拡張子をつける。
					if ("application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(header.getValue())) {
						// Each listed type sends the name through StringUtil.renameExtension with
						// its matching extension, and the result is stored in mDownloadFileName.
						filename = StringUtil.renameExtension(filename, ".docx");
						mDownloadFileName = filename;
					} else if ("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(header.getValue())) {
						filename = StringUtil.renameExtension(filename, ".xlsx");
						mDownloadFileName = filename;
					} else if ("application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(header.getValue())) {
						filename = StringUtil.renameExtension(filename, ".pptx");
						mDownloadFileName = filename;
					} else if ("application/msword".equals(header.getValue())) {
						filename = StringUtil.renameExtension(filename, ".doc");
						mDownloadFileName = filename;
					} else if ("application/vnd.ms-excel".equals(header.getValue())) {
						filename = StringUtil.renameExtension(filename, ".xls");
						mDownloadFileName = filename;
					} else if ("application/vnd.ms-powerpoint".equals(header.getValue())) {
						filename = StringUtil.renameExtension(filename, ".ppt");
						mDownloadFileName = filename;
					} else if ("application/pdf".equals(header.getValue())) {
						filename = StringUtil.renameExtension(filename, ".pdf");
						mDownloadFileName = filename;
					} 
				}
			}
			// Any status other than 200 reports failure before a file is opened. The finally block
			// still runs, with both streams null.
			if (status != HttpStatus.SC_OK) {
				mHandler.post(new Runnable(){
					public void run() {
						mProgressHandler.sendEmptyMessage(DOWNLOAD_FAILED);
					}
				});
				mStopDownload = true;
				return;
			}

			InputStream in = response.getEntity().getContent();
			contentLength =  response.getEntity().getContentLength();
			DLog.log("contentLength = " + contentLength);
			// Example: a 250000-byte body gives a progress maximum of 250.
			mMaxProgress = (int)contentLength/1000;
			mTotalLength = 0;
			// Polling starts only after mMaxProgress and the zeroed mTotalLength are set, so the
			// first tick uses the new maximum.
			mHandler.post(new Runnable() {
				public void run() {
					mProgressHandler.sendEmptyMessage(0);
				}
			});
			bi = new BufferedInputStream(in, BUFFER_SIZE);
			
			//保存先:file/docan
			File save = new File(mApp.getFilesDir().getPath() + "/docan");
			DLog.log("Save directory = " +save.getPath());
			// If the directory cannot be created, opening the output stream below throws, and the
			// catch block reports the failure.
			if(!save.exists()){
				save.mkdirs();
			}
			
			// デコードした名前に含まれるパスは使わず、ファイル名だけで保存先の中に置く
			String path = new File(URLDecoder.decode(filename)).getName();
			// The decoded leaf name replaces any extension-adjusted name set above.
			mDownloadFileName = path;
			
			// mime type がpdfではなくfile typeがpdfの場合に内部ビューアー対応
			mMimeType = MimeTypeManager.correctMimeType(mMimeType, mDownloadFileName);
			if("application/pdf".equals(mMimeType)){
				DLog.log("File is pdf. " + mMimeType);
				// PDFs get a timestamped name directly in the files directory, which is where
				// startActivityViewer and PdfActivity look for PDFs. Other types go under docan,
				// matching the "/docan/" path in startActivityViewer.
				mDownloadFileName = "download_file_" + System.currentTimeMillis() + ".pdf";
				fos= mBrowser.openFileOutput(mDownloadFileName ,Context.MODE_WORLD_READABLE);
				Log.d(TAG, "保存するファイル名 = " + mDownloadFileName);
			} else {
				DLog.log("File is not pdf. " + mMimeType);
				File file = new File(save.getPath() + "/" + path);
				fos = new FileOutputStream(file);
				Log.d(TAG, "保存するファイルのパス = " + file.getPath());
				DLog.log("Save file path = " + file.getPath());
			}
			
			byte[] data = new byte[BUFFER_SIZE];
			Log.d(TAG, "Content Length = " + contentLength);
			int readLength = 0;
			// The stop flag is tested after each read, so a chunk read just after a cancel is
			// discarded, not written.
			while((readLength = bi.read(data)) != -1 && mStopDownload == false) {
				fos.write(data, 0, readLength);
				mTotalLength = mTotalLength + readLength;
			}
			
			// The length is checked only when the response has no Transfer-Encoding header.
			// Example: a Content-Length of 5000 with 4096 bytes received throws, and the catch
			// block shows the failure dialog.
			boolean noTransferEncoding = response.getHeaders("Transfer-Encoding").length <= 0;
			if (noTransferEncoding && mTotalLength != contentLength && mStopDownload == false) {
				DLog.log("Downlaod failed.");
				throw new IOException("download failed.");
			}
			
			if (mStopDownload == false) {
				// The viewer launch runs on the UI thread and reads mDownloadFileName and
				// mMimeType when it executes.
				mHandler.post(new Runnable(){
					public void run() {
						DLog.log("ビューアの起動を開始します。");
						// ビューアをだす。
						startActivityViewer(mDownloadFileName, mMimeType);
					}
				});
			} else {
				DLog.log("ダウンロードが停止されました。");
				// Cancelled downloads reset the counters and open no viewer.
				mProgress = 0;
				mMaxProgress = 0;
				mTotalLength = 0;
			}
			Log.d(TAG, "正常終了 読み込んだサイズの合計値 = " + mTotalLength);
			DLog.log("正常終了 読み込んだサイズの合計値 = " + mTotalLength);
		} catch (Exception e) {
			e.printStackTrace();
			DLog.error("downloadByApacheModuleWithProgress Exception Occured. " + e.getMessage());

			// Every exception, including a short download, ends here. The error dialog is shown
			// through the progress handler, and the flag stops polling.
			mHandler.post(new Runnable(){
				public void run() {
					mProgressHandler.sendEmptyMessage(DOWNLOAD_FAILED);
				}
			});
			mStopDownload = true;
			Log.d(TAG, "例外発生");
		} finally {
			try {
				if(bi != null) bi.close();
				if(fos != null) fos.close();
			} catch (IOException e) {
				DLog.error("downloadByApacheModuleWithProgress IOException Occured. " + e.getMessage());
				Log.d(TAG, "ファイルを閉じる処理で例外発生");
				e.printStackTrace();
			}
		}
	}

	/**
	 * パスに含まれるブラケットを %XX に変換する
	 * */
	private static String encodePath(String path) {
		// Example: "/a[1].pdf" becomes "/a%5b1%5d.pdf", because Integer.toHexString returns
		// lowercase hex.
		char[] chars = path.toCharArray();

		// ブラケットが含まれているかチェックした上で、含まれている場合だけエンコードをかける
		boolean needsEncoding = false;
		// The first scan returns the original string unchanged when there is no bracket, without
		// building a new one.
		for (char c : chars) {
			if (c == '[' || c == ']') {
				needsEncoding = true;
				break;
			}
		}
		if (needsEncoding) {
			StringBuilder sb = new StringBuilder("");
			for (char c : chars) {
				if (c == '[' || c == ']') {
					sb.append('%');
					sb.append(Integer.toHexString(c));
				} else {
					sb.append(c);
				}
			}
			return sb.toString();
		}
		return path;
	}

	/**
	 * ダウンロード禁止モデルかどうかを取得する
	 * @return ダウンロード禁止モデルならtrue
	 */
	private boolean isDenyDownload() {
		// Compares case-insensitively, checking whether the user agent contains any deny-list
		// name. Example: a listed "ABC-1" matches an agent containing "abc-1". A null agent, a
		// null list or a null entry never matches.
		boolean flag = false;
		// ユーザエージェント名を取得
		String userAgent = BizReisen.getUserAgent();
		if (userAgent != null) {
			// ユーザエージェント名から、モデル名を取得するために小文字化する
			String modelName = userAgent.toLowerCase();
			WhiteListManager manager = WhiteListManager.getInstance();
			// ダウンロード禁止のモデル名リストを取得
			List<String> denyModelNames = manager.getDenyDownloadModelNameList();
			if (denyModelNames != null) {
				for (String denyModelName : denyModelNames) {
					if (denyModelName != null) {
						// 小文字に直したユーザエージェント名と小文字にした禁止モデル名を比較
						if (modelName.contains(denyModelName.toLowerCase())) {
							flag = true;
							break;
						}
					}
				}
			}
		}
		return flag;
	}

	/**
	 * The checks run in a fixed order: viewer installed, then deny list, then download. Only the
	 * last branch starts a thread.
	 */
	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		Log.d(TAG, "oldUrl=" + url.toString());
		DLog.log("onDownloadStart url = " + url);
		Log.d(TAG, "user-agent = " + userAgent);
		Log.d(TAG, "contentDisposition = " + contentDisposition);
		DLog.log("onDownloadStart contentDisposition = " + contentDisposition);
		Log.d(TAG, "mimetype = " + mimetype);
		DLog.log("onDownloadStart mimetype = " + mimetype);
		Log.d(TAG, "contentLength = " + contentLength);
		DLog.log("onDownloadStart contentLength = " +contentLength);

		DocumentViewerManager manager = DocumentViewerManager.getInstance();
		// check runs before the viewer queries below, which read from the same manager.
		manager.check(mBrowser);
		// ビューア非インストール時の処理
		if (! manager.isDocumentViewerInstalled(mimetype)) {
			// AOOのバージョンが対象外か
			if (manager.isAOOVersionInvalid()) {
				mBrowser.showDialog(43);
			}
			// 何もインストールされていなかった場合
			else {
				mBrowser.showDialog(3);
			}
		}
		// ダウンロード禁止モデルの場合、ダイアログ表示を行い処理を終了
		else if (isDenyDownload()) {
			DLog.log("ダウンロードが禁止されています。");
			mBrowser.showDialog(42);
		} else {
			// An empty mimetype here makes the download method fall back to the response's
			// Content-Type header.
			mMimeType = mimetype;
			DLog.log("onDownloadStart mimetype = " + mimetype);

			if (url.startsWith("file://")) {
				return;
			}

			Log.d( TAG, "url=" + url.toString());
			// URLに含まれるブラケットをエンコードしておく
			mStopDownload = false;
			final String encodedUrl;
			try {
				// Brackets in the path are percent-encoded before the request. A URL that fails to
				// parse is logged and dropped without a dialog.
				WebAddress address = new WebAddress(url);
				address.setPath(encodePath(address.getPath()));
				encodedUrl = address.toString();
			} catch (Exception e) {
				Log.e(TAG, "Could not parse url for download: " + url, e);
				DLog.error("Could not parse url for download. url = " + url + " Message = " + e.getMessage());
				return;
			}
			final String cookies = CookieManager.getInstance().getCookie(encodedUrl);
			final String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
			DLog.log("onDownloadStart fileName = " + fileName);
			// An empty guessed name falls back to "index.html".
			final String f = (fileName != null && !fileName.equals("")) ? fileName : "index.html";
			mDownloadFileName = f;
			// Keeps the dot. Example: "report.xlsx" gives ".xlsx".
			final String ext = f.substring(f.lastIndexOf("."), f.length());
			// A zero mProgress makes the first handler tick show the dialog for this download.
			mProgress = 0;
			// Start a new thread to download the file
			new Thread(new Runnable() {
				public void run() {
					// network access done in priority bg thread
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					try {
						onDownloadStartNoStream(encodedUrl, userAgent, contentDisposition, mimetype, ext, cookies);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

		return;
	}

	/**
	 * ダウンロード処理を開始する
	 * @param url
	 * @param userAgent
	 * @param contentDisposition
	 * @param mimetype
	 * @param ext
	 * @param cookies
	 * @throws MalformedURLException
	 */
	void onDownloadStartNoStream(String url, String userAgent, String contentDisposition, String mimetype, String ext, String cookies) throws MalformedURLException {
		// The timestamped name is used only when mDownloadFileName is empty. From onDownloadStart
		// it already holds the guessed name.
		String filename = "download_file_" + System.currentTimeMillis() + ext;
		if(mDownloadFileName == null || mDownloadFileName.length() == 0) mDownloadFileName = filename;
		DLog.log("onDownloadStartNoStream mDownloadFileName = "+mDownloadFileName);
		downloadByApacheModuleWithProgress(url,userAgent,cookies,mDownloadFileName);
	}

	/**
	 * ビューアを出す処理
	 * @param filename ダウンロード先のディレクトリをつけたファイル名
	 * @param mimetype
	 */
	public void startActivityViewer(String filename, String mimetype) {
		Log.d( TAG, "startActivityViewer");
		Log.d( TAG, "filename = " + filename + ", mimetype = " + mimetype);
		DLog.log("startActivityViewer filename = " + filename + ", mimetype = " + mimetype);

		String viewFileUri = null;
		// The directory follows the field mMimeType, as the download chose it, while the intent
		// uses the parameter. The download passes the same value for both.
		if("application/pdf".equals(mMimeType)){
			viewFileUri = "file://" + mApp.getFilesDir().getPath() + "/" + filename;
		} else {
			viewFileUri = "file://" + mApp.getFilesDir().getPath() + "/docan/" + filename;
		}
		Log.d(TAG, "ビューアで開くファイルのパス = " + viewFileUri);
		DLog.log("ビューアで開くファイルのパス = " + viewFileUri);
		DLog.log("Android SDK Version = " + Build.VERSION.SDK_INT);
		DLog.log("Mimetype = "+ mimetype);
		DLog.log("Pdf viewer count = " + DocumentViewerManager.getInstance().getInstalledPdfViewerList().size());
		//API21以上か と PDF選択時にビューアが1つも無いことを合わせて判定し、すべて真の時内部ビューアを起動する
		if(WhiteListManager.isApiUpper21() && mimetype.toLowerCase().contains("application/pdf") &&
				DocumentViewerManager.getInstance().getInstalledPdfViewerList().size() == 0) {
			DLog.log("内蔵ビューアで開きます。");
			final Intent intent = new Intent(mBrowser, PdfActivity.class);
			String path = mApp.getFilesDir().getPath() + "/" + filename;
			DLog.log("Local path = " + path);
			intent.putExtra("file_path" , path);
			mBrowser.startActivity(intent);
		} else {
			Intent intent = createIntent(viewFileUri, mimetype);
			DocumentViewerManager manager = DocumentViewerManager.getInstance();
			// With several viewers installed the user chooses one. Otherwise the first entry of
			// the PDF or document viewer list is launched, and an empty list shows the same dialog
			// as an uninstalled viewer.
			if (manager.isMultiInstall()) {
				// 複数ビューアがインストールされている場合ダイアログを表示する
				showSelectDialog(intent);
			} else {
				if (DocumentViewerManager.isMimeTypePdf(mimetype.toLowerCase())) {
					List<Map<String, String>> installedPdfViewerList = manager.getInstalledPdfViewerList();
					if (installedPdfViewerList.size() == 0) {
						Log.d(TAG, "No paf viewer is installed. Android OS under 5.");
						DLog.log("No paf viewer is installed. Android OS under 5.");
						mBrowser.showDialog(3);//PDFビューアがインストールされていません
					} else {
						kickOfficeSuiteViewer(intent, installedPdfViewerList.get(0).get("package-name"));
					}
				} else {
					List<Map<String, String>> installedDocumentViewerList = manager.getInstalledDocumentViewerList();
					if (installedDocumentViewerList.size() == 0) {
						Log.d(TAG, "No document viewer is installed.");
						DLog.log("No document viewer is installed.");
						mBrowser.showDialog(3);//文章ビューアがインストールされていません
					} else {
						kickOfficeSuiteViewer(intent, installedDocumentViewerList.get(0).get("package-name"));
					}
				}
			}
		}
	}

	/**
	 * ビューアに Intent を投げる処理<br>
	 * intent でpackage名を指定するので、対象のビューアがインストールされていないと例外とする<br>
	 * @param intent
	 * @param packageName
	 */
	private boolean kickOfficeSuiteViewer(Intent intent, String packageName) {
		// The package is recorded and startThinkFreeTask runs before the launch, so both happen
		// even when the launch throws. An explicit package that cannot handle the intent throws,
		// which shows the error dialog and returns false.
		boolean result = true;
		try {
			DLog.log("kickOfficeSuiteViewer package name = "+packageName);
			OriginalApplication.viewerPackageName.add(packageName);
			mApp.startThinkFreeTask();
			intent.setPackage(packageName);
			// The result comes back to the browser's onActivityResult under request code 100.
			mBrowser.startActivityForResult(intent, REQUEST_CODE_CALL_PICKUP_APPLI_FROM_BIZ_REISEN);
		} catch (Exception e) {
			Log.d(TAG, "Activity not found. Package name is " + packageName);
			DLog.log("kickOfficeSuiteViewer exception occured. "+e.getMessage());
			new AlertDialog.Builder(mBrowser)
			.setTitle("エラー")
			.setMessage("この形式のファイルは表示できません。")
			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
			result = false;
		}
		return result;
	}

	/**
	 * ビューア選択ダイアログを表示する<br>
	 * <br>
	 * 現時点の仕様だと、DownloadManager以外で呼び出すことはないので、publicにしていない<br>
	 * @param intent
	 */
	private void showSelectDialog(final Intent intent) {
		// The chosen position indexes getInstalledDocumentViewerList, so the order of getItemList
		// must match that list entry for entry.
		final DocumentViewerManager manager = DocumentViewerManager.getInstance();
		String[] itemList = manager.getItemList();

		// ビューアが2つ以上インストールされている場合の処理
		// どのビューアでファイルを開くか聞くダイアログを表示する。
		new AlertDialog.Builder(mBrowser)
		.setTitle(R.string.select_viewer_title)
		.setItems(itemList, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				List<Map<String, String>> installedDocumentViewerList =
					manager.getInstalledDocumentViewerList();

				// ダウンロードしたファイルに対応したビューアを起動する
				kickOfficeSuiteViewer(intent, installedDocumentViewerList.get(which).get("package-name"));
			}
		})
		.show();
	}

}
