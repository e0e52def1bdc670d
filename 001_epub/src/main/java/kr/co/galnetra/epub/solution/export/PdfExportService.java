/*
 * Renders a merged HTML file to PDF with openhtmltopdf and, as a separate step, can cut a finished
 * PDF down to a page limit with PDFBox. exportPdf checks its inputs, reads the HTML as UTF-8 and
 * resolves relative resources against baseDir. It extracts two font files through FontResource and
 * streams the result into outPdf. If rendering fails, it prints a fixed window of the HTML to the
 * console and rethrows the exception.
 */
package kr.co.galnetra.epub.solution.export;

import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;

public final class PdfExportService {

	private PdfExportService() {
	}

	public static void exportPdf(File mergedHtml, File baseDir, File outPdf, FontResource fonts) throws Exception {
		if (mergedHtml == null || !mergedHtml.exists()) {
			throw new IllegalArgumentException("병합 HTML이 존재하지 않습니다.");
		}
		if (baseDir == null || !baseDir.exists()) {
			throw new IllegalArgumentException("baseDir(OEBPS)가 존재하지 않습니다.");
		}

		String html = Files.readString(mergedHtml.toPath(), StandardCharsets.UTF_8);
		// The base URI lets relative image and stylesheet paths in the merged HTML resolve against
		// baseDir.
		String baseUri = baseDir.toURI().toString();

		File fontRegular = fonts.extractToTempFile("fonts/NanumBarunGothic.ttf", ".ttf");
		File fontBold = fonts.extractToTempFile("fonts/NanumBarunGothicBold.ttf", ".ttf");

		outPdf.getParentFile().mkdirs();

		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(outPdf))) {

			PdfRendererBuilder builder = new PdfRendererBuilder();
			builder.withHtmlContent(html, baseUri); 

			// Both faces share one family name, so CSS weight 400 or 700 picks the regular or bold
			// file.
			builder.useFont(fontRegular, "NanumBarunGothic", 400, BaseRendererBuilder.FontStyle.NORMAL, true);
			builder.useFont(fontBold, "NanumBarunGothic", 700, BaseRendererBuilder.FontStyle.NORMAL, true);

			builder.useFastMode();

			builder.toStream(os);
			builder.run();
		} catch (Exception ex) {
			System.out.println("PDF 변환 실패 파일: " + mergedHtml.getAbsolutePath());
			printLinesAround(mergedHtml, 370, 20);
			throw ex;
		}
	}

	/**
	 * 에러 발생 라인 전후를 콘솔에 출력
	 */
	private static void printLinesAround(File file, int targetLine, int radius) {
		try {
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);

			int start = Math.max(1, targetLine - radius);
			int end = Math.min(lines.size(), targetLine + radius);

			System.out.println("===== DEBUG XHTML around line " + targetLine + " =====");

			for (int i = start; i <= end; i++) {
				System.out.printf("%5d | %s%n", i, lines.get(i - 1));
			}

			System.out.println("===============================================");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void trimPdf(File pdfFile, int maxPages) throws Exception {
		// The document is loaded from bytes in memory, so saving back to the same path does not
		// overwrite the file it is reading from.
		try (PDDocument doc = PDDocument.load(Files.readAllBytes(pdfFile.toPath()))) {
			int total = doc.getNumberOfPages();
			// When the page count is already within maxPages, the file is left as it is and is not
			// saved again.
			if (total <= maxPages) {
				return;
			}
			// Pages are removed from the last one backwards so that lower indices stay valid. For
			// example, total 10 and maxPages 3 removes indices 9 down to 3, which keeps pages 1 to
			// 3.
			for (int i = total - 1; i >= maxPages; i--) {
				doc.removePage(i);
			}
			doc.save(pdfFile);
		}
	}
}
