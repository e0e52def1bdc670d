/*
 * Edits content.opf and toc.ncx through workspace IFiles. Every public editor loads the file with
 * loadXml, changes the DOM, and writes it back with saveXml, which replaces the contents through
 * the workspace. append and remove manage the indentation text. addFileToOpf, addMetadataToOpf and
 * setTotalDuration catch and print their exceptions, while the remove and NCX methods pass them to
 * the caller. The duration methods share setDurationMeta: each chapter's media:duration carries a
 * refines, and setTotalDuration sums those entries into the book-level one.
 */
package kr.co.galnetra.epub.solution.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// content.opf (manifest/spine) 갱신
public class OpfNcxUpdater {
	private static final String OPF_NS = "http://www.idpf.org/2007/opf";

	/**
	 * manifest 에 item 을 추가한다 (같은 href 가 있으면 그대로 둔다).
	 * isXhtml 이면 spine 에 itemref 를 추가하고, scripted 면 properties="scripted", linearNo 면 linear="no".
	 */
	public static void addFileToOpf(IFile opf, String id, String href, String mediaType,
			boolean isXhtml, boolean scripted, boolean linearNo) {
		try {
			// If an item with this href already exists, it is kept together with its id and
			// attributes, so scripted only affects new items. The spine step then uses the
			// existing id.
			Document doc = loadXml(opf);
			Element manifest = first(doc, "manifest");
			Element item = findByAttr(manifest, "item", "href", href);
			if (item == null) {
				String uniqueId = id;
				// Finds a free id by adding a suffix: if "ch01" is taken, it tries "ch01_2", then
				// "ch01_3".
				for (int n = 2; findByAttr(manifest, "item", "id", uniqueId) != null; n++) {
					uniqueId = id + "_" + n;
				}
				item = append(manifest, "item");
				item.setAttribute("id", uniqueId);
				item.setAttribute("href", href);
				item.setAttribute("media-type", mediaType);
				if (scripted) {
					item.setAttribute("properties", "scripted");
				}
			}
			if (isXhtml) {
				Element spine = first(doc, "spine");
				String idref = item.getAttribute("id");
				// An itemref that already exists is not duplicated, so calling this twice leaves
				// one spine entry.
				if (findByAttr(spine, "itemref", "idref", idref) == null) {
					Element itemref = append(spine, "itemref");
					itemref.setAttribute("idref", idref);
					if (linearNo) {
						itemref.setAttribute("linear", "no");
					}
				}
			}
			saveXml(opf, doc);
		} catch (Exception e) {
			// Failures are only printed and the file is left unsaved, so the caller is not told
			// about them.
			e.printStackTrace();
		}
	}

	// manifest 의 item(같은 href 또는 id)과 그 spine itemref 를 지운다
	public static void removeFileFromOpf(IFile opf, String id, String href) throws Exception {
		// The href match takes priority, and the id is only a fallback. If neither matches, the
		// method returns without saving.
		Document doc = loadXml(opf);
		Element manifest = first(doc, "manifest");
		Element spine = first(doc, "spine");
		Element item = findByAttr(manifest, "item", "href", href);
		if (item == null) {
			item = findByAttr(manifest, "item", "id", id);
		}
		if (item == null) return;
		// Only the first itemref with that idref is removed.
		Element itemref = findByAttr(spine, "itemref", "idref", item.getAttribute("id"));
		remove(item);
		if (itemref != null) {
			remove(itemref);
		}
		saveXml(opf, doc);
	}

	/**
	 * The extension is whatever follows the last dot, in lowercase, so "Photo.JPG" gives
	 * image/jpeg. A name with no dot is compared as a whole and falls through to
	 * application/octet-stream.
	 */
	public static String getMediaType(String fileName) {
		String name = fileName.toLowerCase();
		String ext = name.substring(name.lastIndexOf('.') + 1);
		return switch (ext) {
			case "xhtml", "html", "htm" -> "application/xhtml+xml";
			case "css" -> "text/css";
			case "jpg", "jpeg" -> "image/jpeg";
			case "png" -> "image/png";
			case "gif" -> "image/gif";
			case "svg" -> "image/svg+xml";
			case "webp" -> "image/webp";
			case "mp3" -> "audio/mpeg";
			case "m4a", "mp4" -> "audio/mp4";
			case "smil" -> "application/smil+xml";
			case "ncx" -> "application/x-dtbncx+xml";
			case "otf" -> "font/otf";
			case "ttf" -> "font/ttf";
			case "woff" -> "font/woff";
			case "woff2" -> "font/woff2";
			case "js" -> "application/javascript";
			default -> "application/octet-stream";
		};
	}

	public static Document loadXml(IFile file) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// getContents(true) reads the file even when the workspace is out of sync with the disk.
		try (InputStream in = file.getContents(true)) {
			return f.newDocumentBuilder().parse(in);
		}
	}

	public static void saveXml(IFile file, Document doc) throws Exception {
		TransformerFactory tf = TransformerFactory.newInstance();
		tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		Transformer t = tf.newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		t.transform(new DOMSource(doc), new StreamResult(out));
		// Writing through IFile.setContents with force and keepHistory updates the workspace
		// directly, so no refresh is needed.
		file.setContents(new ByteArrayInputStream(out.toByteArray()), true, true, null);
	}

	/**
	 * Returns null if the document has no such OPF element, and callers then fail on the null.
	 */
	private static Element first(Document doc, String localName) {
		return (Element) doc.getElementsByTagNameNS(OPF_NS, localName).item(0);
	}

	/**
	 * Searches all descendants and returns the first match in document order, or null.
	 */
	private static Element findByAttr(Element parent, String localName, String attr, String value) {
		NodeList list = parent.getElementsByTagNameNS(OPF_NS, localName);
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			if (value.equals(e.getAttribute(attr))) return e;
		}
		return null;
	}

	// 앞 형제의 들여쓰기를 따라 자식 요소를 덧붙인다
	private static Element append(Element parent, String localName) {
		Element e = parent.getOwnerDocument().createElementNS(OPF_NS, localName);
		Node last = parent.getLastChild();
		String indent = "\n    ";
		if (last != null && last.getNodeType() == Node.TEXT_NODE && last.getNodeValue().isBlank()) {
			parent.insertBefore(parent.getOwnerDocument().createTextNode(indent), last);
			parent.insertBefore(e, last);
		} else {
			parent.appendChild(parent.getOwnerDocument().createTextNode(indent));
			parent.appendChild(e);
			parent.appendChild(parent.getOwnerDocument().createTextNode("\n  "));
		}
		return e;
	}

	private static void remove(Element e) {
		Node prev = e.getPreviousSibling();
		if (prev != null && prev.getNodeType() == Node.TEXT_NODE && prev.getNodeValue().isBlank()) {
			e.getParentNode().removeChild(prev);
		}
		e.getParentNode().removeChild(e);
	}

	// 장(chapter)의 SMIL(id: chapter_smil) 재생 시간을 media:duration 메타데이터로 적는다
	public static void addMetadataToOpf(IFile opf, String chapter, String duration) {
		// The refines is built from the chapter name, so chapter "ch01" gives "#ch01_smil". An
		// existing meta with that refines is updated, not duplicated.
		try {
			Document doc = loadXml(opf);
			setDurationMeta(doc, "#" + chapter + "_smil", duration);
			saveXml(opf, doc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 장별 media:duration 의 합을 책 전체 media:duration 으로 적는다
	public static void setTotalDuration(IFile opf) {
		try {
			Document doc = loadXml(opf);
			double total = 0;
			// Only metas that have a refines are summed, so the book-level total from an earlier
			// run is not counted again.
			NodeList metas = first(doc, "metadata").getElementsByTagNameNS(OPF_NS, "meta");
			for (int i = 0; i < metas.getLength(); i++) {
				Element m = (Element) metas.item(i);
				if ("media:duration".equals(m.getAttribute("property")) && !m.getAttribute("refines").isEmpty()) {
					total += seconds(m.getTextContent().trim());
				}
			}
			// A total of zero leaves the file untouched.
			if (total == 0) {
				return; // SMIL 이 없는 책
			}
			long ms = Math.round(total * 1000);
			// For example, a total of 3725.5 s becomes 3725500 ms, which is formatted as
			// "1:02:05.500".
			setDurationMeta(doc, "", String.format("%d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000));
			saveXml(opf, doc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The book-level call passes no refines. It matches a meta that lacks the attribute, because
	 * getAttribute gives an empty string for a missing attribute.
	 */
	private static void setDurationMeta(Document doc, String refines, String duration) {
		Element metadata = first(doc, "metadata");
		Element meta = null;
		NodeList metas = metadata.getElementsByTagNameNS(OPF_NS, "meta");
		for (int i = 0; i < metas.getLength() && meta == null; i++) {
			Element m = (Element) metas.item(i);
			if ("media:duration".equals(m.getAttribute("property")) && refines.equals(m.getAttribute("refines"))) meta = m;
		}
		if (meta == null) {
			meta = append(metadata, "meta");
			meta.setAttribute("property", "media:duration");
			if (!refines.isEmpty()) meta.setAttribute("refines", refines);
		}
		meta.setTextContent(duration); // media: 는 EPUB 3 의 예약 접두어
	}

	// 시계값(h:mm:ss.fff, mm:ss, 12.5s)을 초로
	private static double seconds(String clock) {
		// Handles a value ending in "s", such as "12.5s" giving 12.5, or colon parts folded in
		// base 60: "1:02:05.5" gives 3725.5 and "02:30" gives 150.
		if (clock.endsWith("s")) return Double.parseDouble(clock.substring(0, clock.length() - 1));
		double s = 0;
		for (String part : clock.split(":")) {
			s = s * 60 + Double.parseDouble(part);
		}
		return s;
	}

	private static final String NCX_NS = "http://www.daisy.org/z3986/2005/ncx/";

	// toc.ncx 의 navMap 에 navPoint 를 덧붙인다 (라벨은 파일명)
	public static void addNavPointToNcx(IFile ncx, String id, String href, int order) throws Exception {
		// The label is the part of the href after the last '/', so "Text/ch01.xhtml" is labelled
		// "ch01.xhtml". The navPoint is appended last with no indentation text, and playOrder is
		// taken as given, with no renumbering.
		Document doc = loadXml(ncx);
		Element navMap = (Element) doc.getElementsByTagNameNS(NCX_NS, "navMap").item(0);
		Element navPoint = doc.createElementNS(NCX_NS, "navPoint");
		navPoint.setAttribute("id", id);
		navPoint.setAttribute("playOrder", String.valueOf(order));
		Element navLabel = doc.createElementNS(NCX_NS, "navLabel");
		Element text = doc.createElementNS(NCX_NS, "text");
		text.setTextContent(href.substring(href.lastIndexOf('/') + 1));
		navLabel.appendChild(text);
		navPoint.appendChild(navLabel);
		Element content = doc.createElementNS(NCX_NS, "content");
		content.setAttribute("src", href);
		navPoint.appendChild(content);
		navMap.appendChild(navPoint);
		saveXml(ncx, doc);
	}

	// toc.ncx 에서 content src 가 href 인 navPoint 를 지운다
	public static void removeNavPointFromNcx(IFile ncx, String href) throws Exception {
		Document doc = loadXml(ncx);
		NodeList contents = doc.getElementsByTagNameNS(NCX_NS, "content");
		// The loop runs backwards over the live list while it removes. It matches src exactly, so
		// "ch01.xhtml#s1" is not removed for "ch01.xhtml". Each match removes the content
		// element's parent.
		for (int i = contents.getLength() - 1; i >= 0; i--) {
			Element content = (Element) contents.item(i);
			if (href.equals(content.getAttribute("src"))) {
				remove((Element) content.getParentNode());
			}
		}
		saveXml(ncx, doc);
	}
}
