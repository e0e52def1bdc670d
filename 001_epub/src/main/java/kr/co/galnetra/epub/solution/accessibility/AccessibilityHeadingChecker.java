/*
 * Parses each .xhtml file in a folder with jsoup and reports its title and heading structure as
 * HeadingIssue records. Those issues are a missing or blank head title, no h1~h6 at all, blank
 * headings, a heading that goes more than one level deeper than the previous one, and zero or more
 * than one h1. checkDirectory only concatenates the checkFile results of each file.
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

/**
 * Text 폴더의 XHTML 마다 title 과 h1~h6 의 구조를 검사한다.
 * (제목 없음/빈 제목, 헤딩 없음/빈 헤딩, 단계 건너뜀, h1 개수)
 */
public class AccessibilityHeadingChecker {

	/**
	 * The file-name match ignores case, so ".XHTML" counts too. listFiles returns null when
	 * textDir is not a readable directory, and the method then returns an empty list instead of
	 * failing.
	 */
	public static List<HeadingIssue> checkDirectory(File textDir) throws Exception {
		List<HeadingIssue> issues = new ArrayList<>();
		File[] files = textDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".xhtml"));
		if (files == null)
			return issues;

		for (File f : files) {
			issues.addAll(checkFile(f));
		}
		return issues;
	}

	public static List<HeadingIssue> checkFile(File file) throws Exception {
		List<HeadingIssue> issues = new ArrayList<>();
		// The file is read as UTF-8 and parsed with jsoup's HTML parser, which is lenient, so
		// malformed markup still gives a document.
		Document doc = Jsoup.parse(file, StandardCharsets.UTF_8.name());

		Element title = doc.selectFirst("head > title");
		if (title == null) {
			// -1 marks issues that belong to the whole document rather than to one element;
			// heading issues carry the heading's position among all h1~h6 in document order.
			issues.add(new HeadingIssue(file, HeadingIssue.IssueType.TITLE_MISSING, "title 태그가 없습니다.", "title", "", -1));
		} else if (title.text().isBlank()) {
			issues.add(new HeadingIssue(file, HeadingIssue.IssueType.TITLE_EMPTY, "title 이 비어 있습니다.", "title", "", 0));
		}

		Elements headings = doc.select("h1, h2, h3, h4, h5, h6");
		if (headings.isEmpty()) {
			issues.add(new HeadingIssue(file, HeadingIssue.IssueType.HEADING_MISSING, "헤딩(h1~h6)이 없습니다.", "", "", -1));
			// Returning here keeps an empty file from also being reported as having no h1.
			return issues;
		}

		int h1Count = 0;
		int prevLevel = 0;
		for (int i = 0; i < headings.size(); i++) {
			Element h = headings.get(i);
			String tag = h.tagName();
			// The level comes from the tag name's second character, so "h3" gives 3.
			int level = tag.charAt(1) - '0';
			if (level == 1)
				h1Count++;
			if (h.text().isBlank()) {
				issues.add(new HeadingIssue(file, HeadingIssue.IssueType.HEADING_EMPTY, tag + " 의 내용이 비어 있습니다.", tag, "", i));
			}
			// Only a deeper jump is reported: h2 followed by h4 gives 4 > 3 and is flagged, while
			// h4 back to h2 is not. prevLevel starts at 0, so the first heading is never flagged
			// even if it is an h3.
			if (prevLevel > 0 && level > prevLevel + 1) {
				issues.add(new HeadingIssue(file, HeadingIssue.IssueType.HEADING_LEVEL_JUMP,
						"h" + prevLevel + " 다음에 " + tag + " 가 옵니다 (단계 건너뜀).", tag, h.text(), i));
			}
			prevLevel = level;
		}

		if (h1Count == 0) {
			issues.add(new HeadingIssue(file, HeadingIssue.IssueType.H1_COUNT_ZERO, "h1 이 없습니다.", "h1", "", -1));
		} else if (h1Count > 1) {
			issues.add(new HeadingIssue(file, HeadingIssue.IssueType.H1_COUNT_OVER, "h1 이 " + h1Count + "개 있습니다.", "h1", "", -1));
		}
		return issues;
	}
}
