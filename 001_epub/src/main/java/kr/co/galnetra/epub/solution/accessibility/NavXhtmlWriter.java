/*
 * Builds link lists for the table of contents, the list of tables and the list of figures, and
 * writes each into the nav element with the matching epub:type. Each public method copies and
 * sorts its rows with the caller's comparator and turns them into href/label pairs that point into
 * ../Text/. It then passes them to write. When the target file exists, write replaces only the ol
 * inside that nav; otherwise it writes a complete new XHTML document.
 */
package kr.co.galnetra.epub.solution.accessibility;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;

/**
 * nav.xhtml(목차), lot.xhtml(표 목록), loi.xhtml(그림 목록)을 쓴다.
 * 파일이 있으면 해당 nav 의 목록(ol)만 바꾸고, 없으면 새 문서를 만든다.
 */
public class NavXhtmlWriter {

	/** TOC 에 체크된 행(inToc)만 목차로 쓴다 */
	public static void writeNav(Path navPath, List<HeadingRow> rows, Comparator<HeadingRow> comparator) throws IOException {
		// Sorting a copy leaves the caller's list in its own order.
		List<HeadingRow> sorted = new ArrayList<>(rows);
		sorted.sort(comparator);
		List<String[]> entries = new ArrayList<>();
		for (HeadingRow r : sorted) {
			if (!r.isInToc())
				continue;
			// Links are relative to the nav file's folder. A row for ch01.xhtml with id "sec1"
			// gives ../Text/ch01.xhtml#sec1. Only HEADING rows get a fragment; other row types
			// link to the whole file.
			String href = "../Text/" + r.getFile().getName();
			if (r.getRowType() == HeadingRow.RowType.HEADING && r.getId() != null && !r.getId().isEmpty()) {
				href += "#" + r.getId();
			}
			entries.add(new String[] { href, label(r.getText(), r.getFile().getName()) });
		}
		write(navPath, "toc", "목차", entries);
	}

	public static void writeLot(Path lotPath, List<TableRow> rows, Comparator<TableRow> comparator) throws IOException {
		List<TableRow> sorted = new ArrayList<>(rows);
		sorted.sort(comparator);
		List<String[]> entries = new ArrayList<>();
		for (TableRow r : sorted) {
			String href = "../Text/" + r.getFile().getName();
			if (r.getId() != null && !r.getId().isEmpty()) {
				href += "#" + r.getId();
			}
			// The label falls back from caption to id to file name. A blank caption with id "tbl2"
			// gives "tbl2"; if both are blank, the label is the file name.
			entries.add(new String[] { href, label(r.getCaption(), label(r.getId(), r.getFile().getName())) });
		}
		write(lotPath, "lot", "표 목록", entries);
	}

	/** 장식용 이미지는 빼고 그림 목록을 쓴다 (img 에는 id 가 없으므로 파일로 링크) */
	public static void writeLoi(Path loiPath, List<ImageRow> rows, Comparator<ImageRow> comparator) throws IOException {
		List<ImageRow> sorted = new ArrayList<>(rows);
		sorted.sort(comparator);
		List<String[]> entries = new ArrayList<>();
		for (ImageRow r : sorted) {
			if (r.isDecorative())
				continue;
			// Each figure entry uses alt as its label and falls back to the row's id when alt is
			// blank.
			entries.add(new String[] { "../Text/" + r.getFile().getName(), label(r.getAlt(), r.getId()) });
		}
		write(loiPath, "loi", "그림 목록", entries);
	}

	private static void write(Path path, String epubType, String heading, List<String[]> entries) throws IOException {
		StringBuilder ol = new StringBuilder("<ol>\n");
		for (String[] e : entries) {
			ol.append("      <li><a href=\"").append(escape(e[0])).append("\">").append(escape(e[1])).append("</a></li>\n");
		}
		ol.append("    </ol>");

		String xhtml;
		if (Files.exists(path)) {
			// The XML parser keeps the XHTML as XHTML. Turning off pretty printing keeps the rest
			// of the existing file as it was written.
			Document doc = Jsoup.parse(Files.readString(path, StandardCharsets.UTF_8), "", Parser.xmlParser());
			doc.outputSettings().prettyPrint(false);
			Element nav = null;
			// The first nav whose epub:type is exactly epubType is used. Other navs in the same
			// file, such as landmarks, are left alone.
			for (Element n : doc.select("nav")) {
				if (epubType.equals(n.attr("epub:type"))) {
					nav = n;
					break;
				}
			}
			if (nav == null) {
				// A missing nav is appended at the end of body with an id equal to its type and an
				// h1 heading.
				nav = doc.selectFirst("body").appendElement("nav").attr("epub:type", epubType).attr("id", epubType);
				nav.append("\n    <h1>" + heading + "</h1>");
			}
			// Every ol child of the nav is removed. Other children, such as the h1, stay in place.
			for (Element old : nav.children()) {
				if ("ol".equals(old.tagName()))
					old.remove();
			}
			// Removing the trailing whitespace text nodes stops blank lines from piling up each
			// time the same file is rewritten.
			while (nav.childNodeSize() > 0 && nav.childNode(nav.childNodeSize() - 1) instanceof TextNode t && t.isBlank()) {
				t.remove(); // 지운 목록 자리의 공백
			}
			nav.append("\n    " + ol + "\n  ");
			xhtml = doc.outerHtml();
		} else {
			// New documents declare the epub namespace so the epub:type attribute is valid. Only
			// the toc nav gets role="doc-toc".
			xhtml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html>\n"
					+ "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\" xml:lang=\"ko\" lang=\"ko\">\n"
					+ "<head>\n  <title>" + heading + "</title>\n</head>\n<body>\n"
					+ "  <nav epub:type=\"" + epubType + "\" id=\"" + epubType + "\"" + ("toc".equals(epubType) ? " role=\"doc-toc\"" : "") + ">\n"
					+ "    <h1>" + heading + "</h1>\n    " + ol + "\n  </nav>\n</body>\n</html>\n";
		}
		Files.writeString(path, xhtml, StandardCharsets.UTF_8);
	}

	private static String label(String text, String fallback) {
		return text == null || text.isBlank() ? fallback : text.trim();
	}

	/**
	 * "&" is replaced first, so the entities added by the later replacements are not escaped a
	 * second time.
	 */
	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
