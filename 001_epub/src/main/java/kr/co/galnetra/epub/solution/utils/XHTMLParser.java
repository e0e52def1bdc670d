/*
 * Reads an XHTML file as XML and returns, in document order, one PageElement per matching element,
 * holding its tag, id and trimmed text.
 */
package kr.co.galnetra.epub.solution.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.galnetra.epub.solution.ui.PageElement;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

// XHTML 을 TTS 단위(id 가 있는 제목/문단/목록/캡션/그림)로 나눈다
public class XHTMLParser {
	/**
	 * Only elements that carry an id match, so each resulting unit can be found again by that id.
	 */
	private static final String TEXT_TAGS = "h1[id], h2[id], h3[id], h4[id], h5[id], h6[id], p[id], li[id], dt[id], dd[id], "
			+ "blockquote[id], pre[id], figcaption[id], caption[id], th[id], td[id], img[id]";

	public static List<PageElement> parseXhtml(File file) {
		List<PageElement> list = new ArrayList<>();
		try {
			Document doc = Jsoup.parse(file, "UTF-8", "", Parser.xmlParser());
			for (Element el : doc.select(TEXT_TAGS)) {
				// An img has no text content, so its alt attribute is read instead; a missing alt
				// gives an empty string.
				String text = "img".equals(el.tagName()) ? el.attr("alt") : el.text();
				list.add(new PageElement(el.tagName(), el.id(), text.trim()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
