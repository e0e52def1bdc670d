/*
 * Parses HTML and XHTML files with jsoup and turns each img element into an ImageRow and each
 * table element into a TableRow, capturing the attributes those rows carry. The directory methods
 * filter a folder's direct children by extension and concatenate the per-file lists, so their
 * order follows what listFiles returns, which Java does not fix.
 */
package kr.co.galnetra.epub.solution.accessibility;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ObjectCollectUtil {

	public static List<ImageRow> collectImageFromDirectory(File textDir) throws Exception {
		List<ImageRow> rows = new ArrayList<>();
		// The extension test is case-sensitive, so a file named CH1.XHTML is not collected, and
		// subfolders are never searched.
		File[] files = textDir.listFiles((dir, name) -> name.endsWith(".xhtml") || name.endsWith(".html"));
		// listFiles gives null when textDir is not a directory or cannot be read, and that case
		// yields an empty list rather than an error.
		if (files == null) return rows;

		for (File f : files) {
			rows.addAll(collectImageFromFile(f));
		}
		return rows;
	}

	public static List<TableRow> collectTableFromDirectory(File textDir) throws Exception {
		List<TableRow> rows = new ArrayList<>();
		File[] files = textDir.listFiles((dir, name) -> name.endsWith(".xhtml") || name.endsWith(".html"));
		if (files == null) return rows;

		for (File f : files) {
			rows.addAll(collectTableFromFile(f));
		}
		return rows;
	}

	public static List<ImageRow> collectImageFromFile(File file) throws Exception {
		List<ImageRow> rows = new ArrayList<>();
		Document doc = Jsoup.parse(file, StandardCharsets.UTF_8.name());
		Elements imgs = doc.select("img");
		// The loop counter is the image's position among the page's img elements in document
		// order, and it is stored in the row.
		for (int i = 0; i < imgs.size(); i++) {
			Element img = imgs.get(i);
			String src = img.attr("src");
			
			// 파일명에서 확장자 제거 (src 파일명 가져오기)
			String imgId = src;
			// Example: src "../Images/fig.01.png" keeps the text after the last slash,
			// "fig.01.png", then drops everything from the last dot, giving "fig.01"; an img
			// without src yields an empty id.
			int lastSlash = src.lastIndexOf('/');
			if (lastSlash != -1) {
				imgId = src.substring(lastSlash + 1);
			}
			int dotIdx = imgId.lastIndexOf('.');
			if (dotIdx != -1) {
				imgId = imgId.substring(0, dotIdx);
			}
			
			String alt = img.hasAttr("alt") ? img.attr("alt") : "";
			String role = img.hasAttr("role") ? img.attr("role") : "";
			String ariaHidden = img.hasAttr("aria-hidden") ? img.attr("aria-hidden") : "";

			ImageRow row = new ImageRow(file, i, src, imgId, alt, role, ariaHidden);
			rows.add(row);
		}
		return rows;
	}
	
	public static List<TableRow> collectTableFromFile(File file) throws Exception {
		List<TableRow> rows = new ArrayList<>();
		Document doc = Jsoup.parse(file, StandardCharsets.UTF_8.name());
		Elements tables = doc.select("table");
		for (int i = 0; i < tables.size(); i++) {
			Element tbl = tables.get(i);

			String id = tbl.hasAttr("id") ? tbl.attr("id") : "";
			String className = tbl.hasAttr("class") ? tbl.attr("class") : "";
			String style = tbl.hasAttr("style") ? tbl.attr("style") : "";
			
			String captionText = "";
			// selectFirst searches all descendants, and text() joins the caption's nested text
			// with normalised whitespace.
			Element captionEl = tbl.selectFirst("caption");
			if (captionEl != null) {
				captionText = captionEl.text();
			}

			TableRow row = new TableRow(file, id, className, captionText, style);
			rows.add(row);
		}
		return rows;
	}	
}
