package jp.co.sollevel.miraitb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import companyserver.CompanyServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = HostPdfProcessor.class)
public class DownloadTest {

	private CompanyServer server;
	private final AndroidHost host = new AndroidHost();

	@Before
	public void setUp() throws Exception {
		server = new CompanyServer(0);
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_key_homepage), server.getUrl()).commit();
		host.launch(20000);
	}

	@After
	public void tearDown() {
		host.shutdown();
		server.stop();
	}

	@Test
	public void pdf() throws Exception {
		WebView webView = host.webView();
		shadowOf(webView).getDownloadListener().onDownloadStart(server.getUrl() + "sample.pdf",
				webView.getSettings().getUserAgentString(), null, "application/pdf", 650);
		host.runUntilSettled(5000);
		System.out.println(host.screen());
		System.out.println(Arrays.toString(RuntimeEnvironment.getApplication().getFilesDir().list()));
		android.app.Activity pdf = host.top(); pdf.onWindowFocusChanged(true);
		System.out.println("page=" + ((android.widget.TextView) pdf.findViewById(R.id.page_num)).getText()
			+ " children=" + ((android.view.ViewGroup) pdf.findViewById(R.id.image_layout)).getChildCount()
			+ " px=" + Integer.toHexString(((android.graphics.drawable.BitmapDrawable) android.graphics.drawable.BitmapDrawable.class.cast(org.robolectric.util.ReflectionHelpers.getField(((android.view.ViewGroup) pdf.findViewById(R.id.image_layout)).getChildAt(0), "_image"))).getBitmap().getPixel(10, 10))
			+ " w=" + pdf.findViewById(R.id.image_layout).getWidth() + " h=" + pdf.findViewById(R.id.image_layout).getHeight());
	}
}
