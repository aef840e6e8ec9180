package jp.co.sollevel.miraitb;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * テストのホストで PdfRenderer の中身 (pdfium) の役をする: Robolectric には PDF の描画が無いので、
 * PdfRenderer が使う PdfProcessor を Apache PDFBox で動かす (ページ数、ページの大きさ (ポイント)、描画)。
 * 変換行列の無い描画は PdfRenderer と同じくページを描画先 (クリップ、無ければビットマップ全体) に引き伸ばす。
 */
@Implements(value = PdfProcessor.class, isInAndroidSdk = false)
public class HostPdfProcessor {

	private PDDocument document;
	/** 開いたままの文書の数 (PdfRenderer.close で閉じる) */
	public static int openDocuments;

	@Implementation
	protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
		document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
		openDocuments++;
	}

	@Implementation
	protected int getNumPages() {
		return document.getNumberOfPages();
	}

	@Implementation
	protected int getPageWidth(int pageNum) {
		return (int) box(pageNum).getWidth();
	}

	@Implementation
	protected int getPageHeight(int pageNum) {
		return (int) box(pageNum).getHeight();
	}

	private PDRectangle box(int pageNum) {
		return document.getPage(pageNum).getMediaBox();
	}

	@Implementation
	protected void retainPage(int pageNum) {
	}

	@Implementation
	protected void releasePage(int pageNum) {
	}

	@Implementation
	protected void renderPage(int pageNum, Bitmap bitmap, Rect destClip, Matrix transform, RenderParams params,
			boolean renderFormFields) throws IOException {
		Rect clip = destClip != null ? destClip : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		BufferedImage rendered = new PDFRenderer(document).renderImage(pageNum, clip.width() / box(pageNum).getWidth());
		BufferedImage image = new BufferedImage(clip.width(), clip.height(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		graphics.drawImage(rendered, 0, 0, clip.width(), clip.height(), null);
		graphics.dispose();
		int[] pixels = image.getRGB(0, 0, clip.width(), clip.height(), null, 0, clip.width());
		bitmap.setPixels(pixels, 0, clip.width(), clip.left, clip.top, clip.width(), clip.height());
	}

	@Implementation
	protected void ensurePdfDestroyed() throws IOException {
		if (document != null) {
			document.close();
			document = null;
			openDocuments--;
		}
	}
}
