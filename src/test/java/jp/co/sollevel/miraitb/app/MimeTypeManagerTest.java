package jp.co.sollevel.miraitb.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** ダウンロードの MIME type の補正: 対応する文書の型はそのまま、それ以外は拡張子の型に直す */
public class MimeTypeManagerTest {

	@Test
	public void unsupportedTypeIsReplacedByTheExtensionsType() {
		assertEquals("application/pdf", MimeTypeManager.correctMimeType("binary/octet-stream", "sample.pdf"));
		assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document",
				MimeTypeManager.correctMimeType("binary/octet-stream", "report.docx"));
		assertEquals("application/vnd.ms-excel", MimeTypeManager.correctMimeType("text/plain", "table.xls"));
		// 拡張子が表に無ければそのまま
		assertEquals("binary/octet-stream", MimeTypeManager.correctMimeType("binary/octet-stream", "data.bin"));
	}

	@Test
	public void supportedTypeOrNullIsKept() {
		assertEquals("application/msword", MimeTypeManager.correctMimeType("application/msword", "sample.pdf"));
		assertEquals("APPLICATION/PDF", MimeTypeManager.correctMimeType("APPLICATION/PDF", "report.docx"));
		assertNull(MimeTypeManager.correctMimeType(null, "sample.pdf"));
	}
}
