/*
 * Marks each HeadingRow as in or out of the table of contents by comparing an href built from the
 * row with the links in the nav document. collectTocHrefs parses the nav file once into a set of
 * normalized hrefs. buildHrefForRow builds the matching form for each row, and normalizeHref puts
 * both sides into the same shape before the set lookup. Every row's flag is overwritten on each
 * call, including when the nav file is missing.
 */
package kr.co.galnetra.epub.solution.accessibility;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NavXhtmlSync {

	/**
	 * nav.xhtml 의 toc에 등록된 파일/헤딩 정보를 기준으로 rows 를 업데이트.
	 */
	public static void syncInTocFromNav(Path navPath, List<HeadingRow> rows) throws Exception {
		File navFile = navPath.toFile();
		if (!navFile.exists()) {
			for (HeadingRow row : rows) {
				row.setInToc(false);
			}
			return;
		}

		// The set is built once per call, so all rows are checked against a single parse.
		Set<String> navHrefSet = collectTocHrefs(navFile);

		for (HeadingRow row : rows) {
			String href = buildHrefForRow(row); // ../Text/파일명#id
			String norm = normalizeHref(href);

			// Matching is exact after normalization. For example, a row for c05_t001.xhtml with id
			// s1 gives ../Text/c05_t001.xhtml#s1, which becomes c05_t001.xhtml#s1 and matches a
			// toc link Text/c05_t001.xhtml#s1.
			boolean inNav = navHrefSet.contains(norm);
			row.setInToc(inNav);
		}
	}

	/** nav.xhtml에서 toc nav 내부 a[href] 값들 수집 */
	private static Set<String> collectTocHrefs(File navFile) throws Exception {
		Set<String> result = new HashSet<>();

		// Namespace awareness is on. Loading of external general and parameter entities, XInclude
		// and entity-reference expansion are turned off for this parse.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// 외부 엔티티 처리 차단
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(navFile);

		NodeList navNodes = doc.getElementsByTagName("nav");
		for (int i = 0; i < navNodes.getLength(); i++) {
			Element navEl = (Element) navNodes.item(i);
			// getAttribute looks up the qualified name, so the prefix must be literally epub; only
			// nav elements whose value is exactly toc are read, and other nav types are skipped.
			String epubType = navEl.getAttribute("epub:type");
			if (!"toc".equals(epubType))
				continue;

			// Anchors at any depth inside the toc nav are included.
			NodeList anchorNodes = navEl.getElementsByTagName("a");
			for (int j = 0; j < anchorNodes.getLength(); j++) {
				Element a = (Element) anchorNodes.item(j);
				String href = a.getAttribute("href");
				if (href != null && href.contains("nav.xhtml"))
					continue; // 자기자신 링크 무시
				// getAttribute returns an empty string for a missing href, which is skipped here.
				if (href == null || href.isEmpty())
					continue;
				String norm = normalizeHref(href);
				result.add(norm);
			}
		}
		return result;
	}

	/** row 로부터 nav.xhtml 의 a[href] 에 쓰는 경로 형식으로 만들기 예: ../Text/xxx.xhtml#id */
	private static String buildHrefForRow(HeadingRow row) {
		if (row.getFile() == null)
			return "";
		String fileName = row.getFile().getName(); // 예: c05_t001.xhtml
		String href = "../Text/" + fileName;

		// title 은 id 가 없으므로 파일까지만
		if ("title".equalsIgnoreCase(row.getTagName())) {
			return href;
		}
		// A heading without an id maps to the bare file href, so it counts as in the toc whenever
		// its page itself is linked.
		if (row.getId() != null && !row.getId().isEmpty()) {
			href = href + "#" + row.getId();
		}
		return href;
	}

	/** 비교를 위한 href 정규화: Text 경로 접두어 제거 */
	private static String normalizeHref(String href) {
		// Backslashes become slashes first, so Windows-style paths compare equal. Only one leading
		// Text/ prefix form is removed; other folders and any #fragment are kept as they are.
		if (href == null)
			return "";
		href = href.trim();
		href = href.replace("\\", "/");

		// ../Text/, ./Text/, Text/ 접두어 제거
		if (href.startsWith("../Text/")) {
			href = href.substring("../Text/".length());
		} else if (href.startsWith("./Text/")) {
			href = href.substring("./Text/".length());
		} else if (href.startsWith("Text/")) {
			href = href.substring("Text/".length());
		}
		return href;
	}
}
