/*
 * Shows the PDF named by the "file_path" intent extra one page at a time, scaled to fit the
 * image_layout container, with back and forward arrows to turn pages. The first page is drawn in
 * onWindowFocusChanged, where the container already has its measured size. That call also creates
 * the GestureDetectView that later renders reuse. Each page turn reopens the file, renders the
 * page at currentPage into a new bitmap and hands it to that view. The window is marked secure
 * when WhiteListManager.isApiUpper14 returns true.
 */
package jp.co.sollevel.miraitb;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import jp.co.sollevel.miraitb.app.WhiteListManager;

public class PdfActivity extends Activity implements Constants {
	
	/**
	 * Created once the first page is drawn; a non-null value also marks that first draw as done.
	 */
	private GestureDetectView gestureView = null;
	private String filePath = null;
	/**
	 * 0 until onWindowFocusChanged reads the real count from the renderer.
	 */
	private int pageCount;
	/**
	 * 1-based; renderPage converts it to the 0-based index that PdfRenderer uses.
	 */
	private int currentPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pdf);
		if (WhiteListManager.isApiUpper14()) {
			// FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void init() {
		pageCount = 0;
		currentPage = 1;
		ImageView backButton = (ImageView)findViewById(R.id.page_back);
		// Viewing starts on page 1, so the back arrow gets the same icon that controlPageButton
		// sets for page 1.
		backButton.setImageResource(R.drawable.icon_arrow_left_enable);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Order matters: move the index, draw that page, then refresh the label and arrow
				// icons from the new index.
				prevPage();
				renderPage();
				setPage();
				controlPageButton();
			}
		});
		ImageView forwardButoon = (ImageView)findViewById(R.id.page_forward);
		forwardButoon.setImageResource(R.drawable.icon_arrow_right);
		forwardButoon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				nextPage();
				renderPage();
				setPage();
				controlPageButton();
			}
		});
	}
	
	private void setPage() {
		TextView text = (TextView)findViewById(R.id.page_num);
		text.setText(new StringBuilder().append(currentPage).append(" / ").append(pageCount).toString());
	}
	
	private void prevPage() {
		currentPage--;
		// Stays at 1 when already on the first page.
		if (currentPage < 1) {
			currentPage = 1;
		}
	}
	
	private void nextPage() {
		currentPage++;
		// Stepping past the last page undoes the step; with 3 pages, page 3 goes to 4 and back to
		// 3.
		if (currentPage > pageCount) {
			currentPage--;
		}
	}
	
	private void renderPage() {
		try {
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
			PdfRenderer renderer = new PdfRenderer(pfd);
			PdfRenderer.Page page = renderer.openPage(currentPage - 1);
			LinearLayout imageLayout = (LinearLayout)findViewById(R.id.image_layout);			
			int viewWidth = imageLayout.getWidth();
			int viewHeight = imageLayout.getHeight();
			float pageWidth = (float) page.getWidth();
			float pageHeight = (float) page.getHeight();
			// Fits the page inside the container, keeping its aspect ratio: the smaller ratio wins
			// and the other side shrinks. A 1000x1600 container and a 500x700 page give widthRate
			// 2.0 and heightRete about 2.29, so the bitmap is 1000 by ceil(700 x 2.0) = 1400.
			float widthRate = viewWidth / pageWidth;
			float heightRete = viewHeight / pageHeight;
			if (widthRate <= heightRete) {
				viewHeight = (int)Math.ceil(pageHeight * widthRate);
			} else {
				viewWidth = (int)Math.ceil(pageWidth * heightRete);
			}
			Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);			
			page.render(bitmap, new Rect(0, 0, viewWidth, viewHeight), null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			gestureView.setImage(bitmap, viewWidth, viewHeight);
			gestureView.invalidate();
			// The page is closed before its renderer. Any failure is only logged, and the previous
			// image stays on screen.
			page.close();
			renderer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	private void controlPageButton() {
		ImageView pageButton = (ImageView)findViewById(R.id.page_back);
		if (currentPage == 1) {
			pageButton.setImageResource(R.drawable.icon_arrow_left_enable);
		} else {
			pageButton.setImageResource(R.drawable.icon_arrow_left);
		}
		pageButton = (ImageView)findViewById(R.id.page_forward);
		// Only the icons change at either end; the listeners stay, and prevPage and nextPage keep
		// the index in range.
		if (currentPage == pageCount) {
			pageButton.setImageResource(R.drawable.icon_arrow_right_enable);
		} else {
			pageButton.setImageResource(R.drawable.icon_arrow_right);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Setup runs once; if it fails before gestureView exists, the next focus change tries
		// again.
		if (gestureView != null) {
			return;
		}
		
		try {
			filePath = getIntent().getStringExtra("file_path");
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
			PdfRenderer renderer = new PdfRenderer(pfd);
			pageCount = renderer.getPageCount();
			PdfRenderer.Page page = renderer.openPage(0);
			LinearLayout imageLayout = (LinearLayout)findViewById(R.id.image_layout);			
			int viewWidth = imageLayout.getWidth();
			int viewHeight = imageLayout.getHeight();
			float pageWidth = (float) page.getWidth();
			float pageHeight = (float) page.getHeight();
			float widthRate = viewWidth / pageWidth;
			float heightRete = viewHeight / pageHeight;
			if (widthRate <= heightRete) {
				viewHeight = (int)Math.ceil(pageHeight * widthRate);
			} else {
				viewWidth = (int)Math.ceil(pageWidth * heightRete);
			}
			Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);			
			// A null destination clip renders onto the whole bitmap, which already has the fitted
			// size computed above.
			page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			page.close();
			renderer.close();
			setPage();
			gestureView = new GestureDetectView(this);
			imageLayout.addView(gestureView);
			gestureView.setImage(bitmap, viewWidth, viewHeight);
			controlPageButton();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only logs; no page is redrawn on a configuration change.
		Log.d("BizReisen", "onConfigurationChanged(S)");
		super.onConfigurationChanged(newConfig);
	}


}
