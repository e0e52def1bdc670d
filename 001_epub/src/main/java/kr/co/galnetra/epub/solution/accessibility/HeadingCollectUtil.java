/*
 * Builds HeadingRow lists from XHTML pages: for each page, one TITLE row from head > title, then
 * one HEADING row per h1 to h5 in document order.
 */
package kr.co.galnetra.epub.solution.accessibility;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HeadingCollectUtil {

	public static List<HeadingRow> collectFromDirectory(File textDir) throws Exception {
		List<HeadingRow> rows = new ArrayList<>();
		// 제외 파일 명시
		final Set<String> EXCLUDES = Set.of("nav.xhtml", "cover.xhtml");
		// Only .xhtml files, matched case-insensitively, are read, and nav.xhtml and cover.xhtml
		// are skipped in any letter case. listFiles returns null when textDir is not a readable
		// directory.
		File[] files = textDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".xhtml") && !EXCLUDES.contains(name.toLowerCase()));
		if (files == null)
			return rows;

		for (File f : files) {
			rows.addAll(collectFromFile(f));
		}
		return rows;
	}

	public static List<HeadingRow> collectFromFile(File file) throws Exception {
		List<HeadingRow> rows = new ArrayList<>();
		Document doc = Jsoup.parse(file, StandardCharsets.UTF_8.name());

		// TITLE
		Elements titles = doc.select("head > title");
		if (titles.isEmpty()) {
			// A page without a title element gets index -1 and empty text, which tells it apart
			// from a page with an empty title, which gets index 0.
			rows.add(new HeadingRow(file, HeadingRow.RowType.TITLE, "title", -1, "", ""));
		} else {
			Element t = titles.first();
			String text = t.text();
			rows.add(new HeadingRow(file, HeadingRow.RowType.TITLE, "title", 0, text, ""));
		}

		// HEADINGS
		Elements headings = doc.select("h1, h2, h3, h4, h5");
		// h6 is not collected. i counts headings within this page only, starting at 0.
		for (int i = 0; i < headings.size(); i++) {
			Element h = headings.get(i);
			String tag = h.tagName();
			String text = h.text();
			// A missing id is stored as an empty string rather than null.
			String id = h.hasAttr("id") ? h.attr("id") : "";
			rows.add(new HeadingRow(file, HeadingRow.RowType.HEADING, tag, i, text, id));
		}
		return rows;
	}
}
