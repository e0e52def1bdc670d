/*
 * Converts a PDF into one XHTML file plus PNG images, and can print a font-size histogram for a
 * PDF. Both paths first read every page into lines of characters with font sizes, then count
 * non-blank characters per size rounded to 0.1 pt; the most frequent size is taken as the body
 * size. convert tags each line by the ratio of its size to the body size and appends each page's
 * images after that page's text. It then writes the file, refreshes the workspace and registers
 * the XHTML and the images in content.opf. getInstance lazily creates one shared instance.
 */
package kr.co.galnetra.epub.managers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import kr.co.galnetra.epub.pdf.PdfFontSizeAnalyzer;
import kr.co.galnetra.epub.pdf.PdfFontSizeAnalyzer.CharInfo;
import kr.co.galnetra.epub.pdf.PdfFontSizeAnalyzer.LineInfo;
import kr.co.galnetra.epub.solution.doc.HwpToXhtmlFontUtil;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.eclipse.core.resources.IResource;

// PDF 가져오기 (PDF → XHTML) 와 PDF 글자 크기 통계
public class PdfManager {

	private static PdfManager instance;

	private PdfManager() {

	}

	public static PdfManager getInstance() {
		if (null == instance) {
			instance = new PdfManager();
		}
		return instance;
	}

	/**
	 * PDF 를 XHTML 한 장(textDir/<PDF 이름>.xhtml)으로 바꾼다. 페이지의 이미지는 imagesDir 에 png 로 저장하고,
	 * 줄의 글자 크기를 본문 크기(가장 많이 쓰인 크기)와 견주어 h1/h2/h3/p 로 나눈다. 끝으로 content.opf 의 manifest/spine 을 갱신한다.
	 */
	public void convert(File pdf, File textDir, File imagesDir) throws Exception {
		textDir.mkdirs();
		imagesDir.mkdirs();
		// Only a trailing .pdf in any letter case is removed; for example, Report.PDF gives
		// Report.xhtml and images named Report_<page>_<n>.png.
		String base = pdf.getName().replaceFirst("(?i)\\.pdf$", "");
		List<String> images = new ArrayList<>();
		StringBuilder x = new StringBuilder("<div>\n");

		try (PDDocument doc = PDDocument.load(pdf)) {
			List<List<LineInfo>> pages = readPages(doc);
			// The counts cover the whole document, so one body size serves every page; a document
			// with no text gives 0, and every line then becomes p.
			float bodyPt = mostUsedSize(sizeCounts(pages));
			for (int pi = 0; pi < pages.size(); pi++) {
				for (LineInfo line : pages.get(pi)) {
					String text = line.getText().trim();
					if (text.isEmpty()) continue;
					String tag = tagByFontSize(line.avgFont(), bodyPt);
					x.append('<').append(tag).append('>').append(escapeXml(text)).append("</").append(tag).append(">\n");
				}
				// 페이지의 이미지
				PDResources res = doc.getPage(pi).getResources();
				for (COSName name : res.getXObjectNames()) {
					// Only image XObjects listed directly in the page resources are written; other
					// XObject kinds are skipped.
					if (res.getXObject(name) instanceof PDImageXObject img) {
						// The page number is 1-based, and n counts images across the whole
						// document; for example, the second image overall, found on page 3, is
						// Report_3_2.png.
						String file = base + "_" + (pi + 1) + "_" + (images.size() + 1) + ".png";
						ImageIO.write(img.getImage(), "png", new File(imagesDir, file));
						images.add(file);
						x.append("<p><img src=\"").append(file).append("\" alt=\"\"/></p>\n");
					}
				}
			}
		}
		x.append("</div>");

		String xhtmlName = base + ".xhtml";
		// Runs after the PDF is closed, and receives only the images folder name, not its full
		// path.
		String xhtml = HwpToXhtmlFontUtil.postProcessXhtml(x.toString(), imagesDir.getName());
		Files.writeString(new File(textDir, xhtmlName).toPath(), xhtml, StandardCharsets.UTF_8);

		// 워크스페이스를 새로 읽은 뒤 manifest/spine 갱신
		EpubBuildUtil.getIProject().refreshLocal(IResource.DEPTH_INFINITE, null);
		ContentOpfManager opf = ContentOpfManager.getInstance();
		opf.updateMenifestAndSpine(xhtmlName);
		for (String img : images) {
			opf.addImage(img);
		}
	}

	/** PDF 의 글자 크기(pt)별 글자 수와 보기 글을 큰 크기부터 찍는다. */
	public void printFontStats(Path pdf) throws IOException {
		List<List<LineInfo>> pages;
		try (PDDocument doc = PDDocument.load(pdf.toFile())) {
			pages = readPages(doc);
		}
		Map<Float, Integer> counts = sizeCounts(pages);
		Map<Float, String> samples = new TreeMap<>();
		for (List<LineInfo> lines : pages) {
			for (LineInfo line : lines) {
				for (CharInfo c : line.chars) {
					// Each rounded size keeps the first line text seen with it as its sample.
					// Sizes whose only characters are blank get a sample but no count, so they are
					// never printed.
					samples.putIfAbsent(roundSize(c.fontSizePt), line.getText().trim());
				}
			}
		}
		System.out.println("PDF 글자 크기 통계: " + pdf.getFileName() + " (" + pages.size() + "쪽)");
		for (Map.Entry<Float, Integer> e : counts.entrySet()) {
			System.out.println(String.format("  %.1fpt : %d자  예) %s", e.getKey(), e.getValue(), samples.get(e.getKey())));
		}
		System.out.println(String.format("  본문 크기: %.1fpt", mostUsedSize(counts)));
	}

	private static List<List<LineInfo>> readPages(PDDocument doc) throws IOException {
		List<List<LineInfo>> pages = new ArrayList<>();
		for (int page = 1; page <= doc.getNumberOfPages(); page++) {
			pages.add(PdfFontSizeAnalyzer.extract(doc, page));
		}
		return pages;
	}

	// 글자 크기(0.1pt 단위) → 공백이 아닌 글자 수, 큰 크기부터
	private static Map<Float, Integer> sizeCounts(List<List<LineInfo>> pages) {
		// Reverse key order makes iteration run from the largest size down, which gives
		// printFontStats its output order.
		Map<Float, Integer> counts = new TreeMap<>(Comparator.reverseOrder());
		for (List<LineInfo> lines : pages) {
			for (LineInfo line : lines) {
				for (CharInfo c : line.chars) {
					if (c.text == null || c.text.isBlank()) continue;
					counts.merge(roundSize(c.fontSizePt), 1, Integer::sum);
				}
			}
		}
		return counts;
	}

	private static float mostUsedSize(Map<Float, Integer> counts) {
		// Picks the key with the highest count; an empty map gives 0.
		return counts.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(0f);
	}

	private static float roundSize(float pt) {
		// Rounds to the nearest 0.1 pt, so near-equal sizes share one bucket; for example, 11.96
		// becomes 119.6, rounds to 120, and gives 12.0.
		return Math.round(pt * 10) / 10f;
	}

	/**
	 * 본문 크기에 견준 글자 크기로 태그 선택
	 * - 1.8배 이상 → h1, 1.4배 이상 → h2, 1.15배 이상 → h3, 그 외 → p
	 */
	private static String tagByFontSize(float pt, float bodyPt) {
		// A zero body size means no characters were counted, so every line falls back to p.
		if (bodyPt <= 0) return "p";
		// With a 10 pt body, 18 pt gives 1.8 and h1, 15 pt gives 1.5 and h2, 12 pt gives 1.2 and
		// h3, and 11 pt gives p.
		float r = pt / bodyPt;
		if (r >= 1.8f) return "h1";
		if (r >= 1.4f) return "h2";
		if (r >= 1.15f) return "h3";
		return "p";
	}

	private static String escapeXml(String s) {
		// The ampersand is replaced first so the entities added for < and > are not escaped again;
		// quotes are left alone, which is enough for element text.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
