package jp.co.sollevel.miraitb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import companyserver.CompanyServer;

/** ページのファイル入力: ダウンロードしたファイル (files/docan) を選んでアップロードする */
@RunWith(HttpClientTestRunner.class)
public class UploadTest {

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

	/** ダウンロード済みのファイル (ダウンロードと同じく files/docan に置く) */
	private File downloaded(String name, String content) throws Exception {
		File dir = new File(app.getFilesDir(), "docan");
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	/** ページのファイル入力を押すと ChooseFileActivity (要求 22) が開く */
	private Activity openChooser() throws Exception {
		HostWebView.of(host.webView()).chooseFile();
		host.runUntilSettled(3000);
		assertEquals(ChooseFileActivity.class, host.top().getClass());
		return host.top();
	}

	/** 一覧をその行まで送り (画面を出た行は使い回される)、画面に見えている行をタップする */
	private Uri pick(Activity chooser, String name) throws Exception {
		ListView list = chooser.findViewById(R.id.filelistview);
		int index = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((ListItemData) list.getAdapter().getItem(i)).getFilePath().endsWith("/" + name)) {
				index = i;
			}
		}
		while (list.getLastVisiblePosition() < index) {
			list.scrollListBy(list.getHeight() / 2);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.TextView)).getText().toString().equals(name)) {
				row.performClick();
			}
		}
		host.runUntilSettled(3000);
		HostWebView page = HostWebView.of(host.webView());
		assertTrue(page.fileChosen);
		return page.chosenFiles[0];
	}

	@Test
	public void pickedFileIsHandedToThePageAsAContentUriServedByDLFileProvider() throws Exception {
		downloaded("memo.txt", "メモ");
		downloaded("report.docx", "報告書");
		Uri uri = pick(openChooser(), "report.docx");

		assertEquals("content://jp.co.sollevel.miraitb.DLFileProvider/report.docx", uri.toString());
		// (閉じない: Java 17 では ParcelFileDescriptor の close が java.io を開いていない JVM で失敗する)
		InputStream in = app.getContentResolver().openInputStream(uri);
		assertArrayEquals("報告書".getBytes("UTF-8"), in.readAllBytes());
	}

	/** 画面に入りきらない一覧でも、最後まで送ってタップしたファイルが返る */
	@Test
	public void fileFurtherDownTheListIsTheOneReturned() throws Exception {
		for (int i = 0; i < 30; i++) {
			downloaded("file" + i + ".txt", "内容" + i);
		}
		Activity chooser = openChooser();
		ListView list = chooser.findViewById(R.id.filelistview);
		assertTrue(list.getChildCount() < 30);
		String last = new File(((ListItemData) list.getAdapter().getItem(29)).getFilePath()).getName();
		Uri uri = pick(chooser, last);

		assertEquals("content://jp.co.sollevel.miraitb.DLFileProvider/" + last, uri.toString());
	}

	/** ホワイトリストの useFileSchemeModel (SHARP|SH-01D) の端末には file:// のパス */
	@Test
	public void useFileSchemeModelGetsAFileUri() throws Exception {
		File file = downloaded("report.docx", "報告書");
		ShadowBuild.setManufacturer("SHARP");
		ShadowBuild.setModel("SH-01D");
		Uri uri = pick(openChooser(), "report.docx");

		assertEquals("file://" + file.getPath(), uri.toString());
	}

	/** ダウンロードが無ければ「ファイルがありません」、戻るで閉じるとページには null */
	@Test
	public void emptyFolderShowsNoFileAndCancelHandsNull() throws Exception {
		Activity chooser = openChooser();
		assertEquals(View.VISIBLE, chooser.findViewById(R.id.no_file_textview).getVisibility());
		assertEquals(View.GONE, chooser.findViewById(R.id.filelistview).getVisibility());

		chooser.onBackPressed();
		host.runUntilSettled(3000);
		assertEquals(BizReisen.class, host.top().getClass());
		assertTrue(HostWebView.of(host.webView()).fileChosen);
		assertNull(HostWebView.of(host.webView()).chosenFiles);
	}

	/** DLFileProvider は files/docan の外 (例えば files に置かれた PDF や設定) を出さない */
	@Test
	public void providerRefusesPathsOutsideDocan() throws Exception {
		downloaded("report.docx", "報告書");
		Files.write(new File(app.getFilesDir(), "download_file_1.pdf").toPath(), new byte[] { 1 });
		for (String path : new String[] { "..%2Fdownload_file_1.pdf", "..%2F..%2Fshared_prefs%2Fx.xml" }) {
			try {
				app.getContentResolver().openInputStream(Uri.parse("content://jp.co.sollevel.miraitb.DLFileProvider/" + path));
				fail(path);
			} catch (FileNotFoundException expected) {
			}
		}
	}
}
