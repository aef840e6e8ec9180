package jp.co.sollevel.miraitb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import companyserver.CompanyServer;
import jp.co.sollevel.miraitb.http.client.C1HttpClient;

/** ページのリンクのダウンロード (WebView のダウンロードリスナー = DownloadManager) と内蔵 PDF ビューア */
@RunWith(HttpClientTestRunner.class)
@Config(shadows = HostPdfProcessor.class)
public class DownloadTest {

	private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	private CompanyServer server;
	private final AndroidHost host = new AndroidHost();
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = new CompanyServer(0);
		app = RuntimeEnvironment.getApplication();
		AndroidHost.setHomepage(server.getUrl());
		host.launch(20000);
	}

	@After
	public void tearDown() {
		host.shutdown();
		server.stop();
	}

	/** ページのリンク file をタップする (WebView は表示しない応答をダウンロードリスナーに渡す) */
	private void download(String file) throws Exception {
		HostWebView.of(host.webView()).followLink(server.getUrl() + file);
	}

	/** PDF のリンク: 進捗ダイアログを出してダウンロードし、files に置いて (PDF ビューアアプリが無いので) PdfActivity で開く */
	@Test
	public void pdfLinkIsDownloadedAndOpenedInPdfActivity() throws Exception {
		download("sample.pdf");
		host.runUntilSettled(10000);

		ProgressDialog progress = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog) {
				progress = (ProgressDialog) dialog;
			}
		}
		assertNotNull(progress);
		assertEquals(app.getString(R.string.progress_dialog_title), shadowOf(progress).getTitle());
		assertFalse(progress.isShowing());

		assertEquals(PdfActivity.class, host.top().getClass());
		String path = host.top().getIntent().getStringExtra("file_path");
		assertEquals(app.getFilesDir(), new File(path).getParentFile());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/sample.pdf")), Files.readAllBytes(Paths.get(path)));
	}

	/** Office 文書のリンク: files/docan に保存し、DoCAN Office に ACTION_VIEW で渡す */
	@Test
	public void officeFileIsStoredInDocanAndHandedToTheViewerApp() throws Exception {
		AndroidHost.installDocanOffice(74);
		download("report.docx");
		host.runUntilSettled(10000);
		IntentForResult viewer = host.startedOutside.get(0);

		File stored = new File(app.getFilesDir(), "docan/report.docx");
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/report.docx")), Files.readAllBytes(stored.toPath()));
		assertEquals(Intent.ACTION_VIEW, viewer.intent.getAction());
		assertEquals("jp.co.docanoffice_miraitb", viewer.intent.getPackage());
		assertEquals(DOCX, viewer.intent.getType());
		assertEquals("file://" + stored.getPath(), viewer.intent.getDataString());
		assertEquals(DownloadManager.REQUEST_CODE_CALL_PICKUP_APPLI_FROM_BIZ_REISEN, viewer.requestCode);
	}

	/** 型が合わない (octet-stream) PDF は拡張子で application/pdf に直され、内蔵ビューアで開く */
	@Test
	public void wrongMimeTypeIsCorrectedFromTheExtension() throws Exception {
		AndroidHost.installDocanOffice(74);
		// スタンドインは拡張子の型で送るので、型を誤って送るサーバーの応答は WebView と同じ引数でリスナーへ
		String url = server.getUrl() + "sample.pdf";
		shadowOf(host.webView()).getDownloadListener().onDownloadStart(url,
				host.webView().getSettings().getUserAgentString(), null, "binary/octet-stream", new File("stubs/sample.pdf").length());
		host.runUntilSettled(10000);

		assertEquals(PdfActivity.class, host.top().getClass());
	}

	/** 名前に (エンコードされた) "/" を含む文書も files/docan の中に保存してビューアへ渡す */
	@Test
	public void fileNameWithASlashIsStoredInsideDocan() throws Exception {
		AndroidHost.installDocanOffice(74);
		shadowOf(host.webView()).getDownloadListener().onDownloadStart(server.getUrl() + "report.docx",
				host.webView().getSettings().getUserAgentString(), "attachment; filename=\"2024%2F03.docx\"", DOCX, new File("stubs/report.docx").length());
		host.runUntilSettled(10000);

		File stored = new File(app.getFilesDir(), "docan/03.docx");
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/report.docx")), Files.readAllBytes(stored.toPath()));
		assertEquals("file://" + stored.getPath(), host.startedOutside.get(0).intent.getDataString());
	}

	/** C1HttpClient は応答を読み終えるので、接続確認や 200 以外の JSON の応答の後も同じクライアントで要求できる */
	@Test
	public void c1HttpClientServesTheNextRequestAfterACheckOrAFailedJsonRequest() throws Exception {
		C1HttpClient client = new C1HttpClient(app);
		assertTrue(client.checkConnection(server.getUrl()));
		assertNull(client.executeForJson(server.getUrl() + "c1/GetHiddenIdPass.do?sc=none"));
		assertTrue(client.checkConnection(server.getUrl()));
	}

	/** 文書ビューアが無ければダイアログ 3、DoCAN Office が古ければ 43。どちらもダウンロードしない */
	@Test
	public void missingOrOldViewerAppStopsTheDownload() throws Exception {
		download("report.docx");
		host.runUntilSettled(2000);
		assertTrue(host.dialogText(), host.dialogText().contains(app.getString(R.string.no_viewer_setting)));

		AndroidHost.installDocanOffice(73);
		download("report.docx");
		host.runUntilSettled(2000);
		assertTrue(host.dialogText(), host.dialogText().contains(app.getString(R.string.error_aoo_version_invalid)));
		assertFalse(new File(app.getFilesDir(), "docan/report.docx").exists());
	}

	/** ホワイトリストの denyDownloadModel (SC-02B) を User-Agent に含む端末ではダイアログ 42 */
	@Test
	public void denyDownloadModelGetsDialog42() throws Exception {
		String userAgent = BizReisen.getUserAgent();
		ReflectionHelpers.setStaticField(BizReisen.class, "useragent", userAgent.replace("Linux;", "Linux; SC-02b Build;"));
		try {
			download("sample.pdf");
			host.runUntilSettled(2000);
		} finally {
			ReflectionHelpers.setStaticField(BizReisen.class, "useragent", userAgent);
		}
		assertTrue(host.dialogText(), host.dialogText().contains(app.getString(R.string.error_deny_download)));
		assertEquals(BizReisen.class, host.top().getClass());
	}

	/** PdfActivity: 1 ページ目を描き、送り・戻しでページと "n / N" が変わる。ピンチで拡大、1 本指でスクロール */
	@Test
	public void pdfViewerPagesZoomsAndScrolls() throws Exception {
		download("sample.pdf");
		host.runUntilSettled(10000);
		Activity pdf = host.top();
		ViewGroup imageLayout = pdf.findViewById(R.id.image_layout);
		TextView pageNum = pdf.findViewById(R.id.page_num);
		View page = imageLayout.getChildAt(0);

		// sample.pdf の 1 ページ目は左半分、2 ページ目は右半分が黒
		assertEquals("1 / 2", pageNum.getText().toString());
		assertPage(page, true);
		int open = HostPdfProcessor.openDocuments;
		pdf.findViewById(R.id.page_forward).performClick();
		assertEquals("2 / 2", pageNum.getText().toString());
		assertPage(page, false);
		pdf.findViewById(R.id.page_forward).performClick();
		assertEquals("2 / 2", pageNum.getText().toString());
		pdf.findViewById(R.id.page_back).performClick();
		assertEquals("1 / 2", pageNum.getText().toString());
		assertPage(page, true);
		// 送り・戻しは開いた PDF (ファイル記述子と描画) を閉じる
		assertEquals(open, HostPdfProcessor.openDocuments);

		// 2 本指を広げる
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 100, 100));
		page.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200));
		for (int i = 1; i <= 5; i++) {
			page.dispatchTouchEvent(touch(t + i * 20, MotionEvent.ACTION_MOVE, 100 - i * 20, 100 - i * 20, 200 + i * 20, 200 + i * 20));
		}
		page.dispatchTouchEvent(touch(t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 300, 300));
		page.dispatchTouchEvent(touch(t + 140, MotionEvent.ACTION_UP, 0, 0));
		assertTrue((Float) ReflectionHelpers.getField(page, "_scaleFactor") > 1.5f);
		assertEquals(0, page.getScrollX());

		// 1 本指で左上へ動かす
		page.dispatchTouchEvent(touch(t + 200, MotionEvent.ACTION_DOWN, 100, 100));
		page.dispatchTouchEvent(touch(t + 220, MotionEvent.ACTION_MOVE, 60, 80));
		page.dispatchTouchEvent(touch(t + 240, MotionEvent.ACTION_UP, 60, 80));
		assertEquals(40, page.getScrollX());
		assertEquals(20, page.getScrollY());
	}

	/** フォーカスが離れて戻っても (通知パネル)、送ったページは画面のビューに描かれる */
	@Test
	public void pagingAfterFocusReturnsDrawsIntoTheViewOnScreen() throws Exception {
		download("sample.pdf");
		host.runUntilSettled(10000);
		Activity pdf = host.top();
		host.pullNotificationShade();
		pdf.findViewById(R.id.page_forward).performClick();

		ViewGroup imageLayout = pdf.findViewById(R.id.image_layout);
		assertEquals(1, imageLayout.getChildCount());
		assertPage(imageLayout.getChildAt(0), false);
	}

	private static void assertPage(View page, boolean leftBlack) {
		Bitmap bitmap = ((BitmapDrawable) ReflectionHelpers.getField(page, "_image")).getBitmap();
		int y = bitmap.getHeight() / 2;
		assertEquals(leftBlack, bitmap.getPixel(bitmap.getWidth() / 4, y) == 0xff000000);
		assertEquals(!leftBlack, bitmap.getPixel(bitmap.getWidth() * 3 / 4, y) == 0xff000000);
	}

	private static MotionEvent touch(long time, int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
		}
		return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
