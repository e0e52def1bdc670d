/*
 * Keeps content.opf in step with the Text and Images folders. The collect methods list a folder's
 * files by the media type from OpfNcxUpdater.getMediaType and turn each into a row with a
 * folder-relative href and an id from idOf. The apply methods parse the OPF from disk, edit the
 * spine or manifest, and write it back with save, which also refreshes the matching workspace
 * file. Both manifest variants go through applyManifest and copy its per-row applied flags back
 * into their rows. append and remove keep the whitespace text nodes around elements tidy.
 */
package kr.co.galnetra.epub.solution.opf;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kr.co.galnetra.epub.solution.utils.OpfNcxUpdater;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * OEBPS 폴더(Text, Images)의 파일과 content.opf 의 spine/manifest 를 맞춘다.
 * collect* 는 폴더의 파일로 행을 만들고, apply* 는 확인한 행을 content.opf 에 반영한다.
 */
public class OpfCollectUtil {
	private static final String OPF_NS = "http://www.idpf.org/2007/opf";

	// Text 폴더의 xhtml 파일 → spine 행 (href: Text/파일명)
	public static List<SpineRow> collectFromDirectory(File textDir) throws Exception {
		// The order follows File.listFiles, which Java does not guarantee to be sorted.
		List<SpineRow> rows = new ArrayList<>();
		for (File f : files(textDir, "application/xhtml+xml")) {
			rows.add(new SpineRow(f.getName(), "Text/" + f.getName()));
		}
		return rows;
	}

	// Text 폴더의 xhtml 파일 → manifest 행 (nav.xhtml 은 properties="nav")
	public static List<ManifestTextRow> collectManifestTextFromDirectory(File textDir) throws Exception {
		List<ManifestTextRow> rows = new ArrayList<>();
		for (File f : files(textDir, "application/xhtml+xml")) {
			// The id comes from idOf, so "ch 01.xhtml" gets "ch_01_xhtml". Only a file named
			// exactly nav.xhtml, in any case, gets properties="nav".
			ManifestTextRow row = new ManifestTextRow("Text/" + f.getName(), idOf(f.getName()),
					OpfNcxUpdater.getMediaType(f.getName()), f.getName().equalsIgnoreCase("nav.xhtml") ? "nav" : "");
			row.fileName = f.getName();
			rows.add(row);
		}
		return rows;
	}

	// Images 폴더의 그림 파일 → manifest 행 (이름에 cover 가 든 그림은 properties="cover-image")
	public static List<ManifestImageRow> collectManifestImageFromDirectory(File imagesDir) throws Exception {
		List<ManifestImageRow> rows = new ArrayList<>();
		for (File f : files(imagesDir, "image/")) {
			ManifestImageRow row = new ManifestImageRow("Images/" + f.getName(), idOf(f.getName()),
					OpfNcxUpdater.getMediaType(f.getName()), f.getName().toLowerCase().contains("cover") ? "cover-image" : "");
			row.fileName = f.getName();
			rows.add(row);
		}
		return rows;
	}

	// manifest 의 href → id
	public static Map<String, String> buildHrefToIdMap(File opf) throws Exception {
		// If two items share an href, the later id wins.
		Map<String, String> map = new HashMap<>();
		NodeList items = parse(opf).getElementsByTagNameNS(OPF_NS, "item");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			map.put(item.getAttribute("href"), item.getAttribute("id"));
		}
		return map;
	}

	// spine 을 행의 순서대로 다시 쓴다 (이미 있던 itemref 는 속성째 옮기고, idref 가 없는 행은 건너뛴다)
	public static void applySpineItems(File opf, List<SpineRow> rows) throws Exception {
		Document doc = parse(opf);
		// The OPF must have an OPF-namespace spine element.
		Element spine = (Element) doc.getElementsByTagNameNS(OPF_NS, "spine").item(0);
		Map<String, Element> old = new HashMap<>();
		NodeList refs = spine.getElementsByTagNameNS(OPF_NS, "itemref");
		// The loop runs backwards over the live list so that removals do not shift unvisited
		// entries. For a duplicated idref, the earliest itemref is the one left in the map, so
		// only one copy comes back.
		for (int i = refs.getLength() - 1; i >= 0; i--) {
			Element ref = (Element) refs.item(i);
			old.put(ref.getAttribute("idref"), ref);
			remove(ref);
		}
		for (SpineRow row : rows) {
			// Rows without an idref stay out of the spine entirely.
			if (row.getIdref() == null) continue;
			Element ref = old.get(row.getIdref());
			// A reused itemref keeps its linear and other attributes. row.isLinear only matters
			// for an itemref that is created new.
			if (ref == null) {
				ref = doc.createElementNS(OPF_NS, "itemref");
				ref.setAttribute("idref", row.getIdref());
				if (!row.isLinear()) ref.setAttribute("linear", "no");
			}
			append(spine, ref);
		}
		save(opf, doc);
	}

	public static void applyManifestTextItems(File opf, List<ManifestTextRow> rows) throws Exception {
		List<String[]> items = new ArrayList<>();
		for (ManifestTextRow r : rows) items.add(new String[] { r.getHref(), r.getId(), r.getMediaType(), r.getProperties() });
		// The returned flags line up with rows by index: true means an item was added for that
		// row.
		boolean[] applied = applyManifest(opf, "Text/", items);
		for (int i = 0; i < rows.size(); i++) rows.get(i).applied = applied[i];
	}

	public static void applyManifestImageItems(File opf, List<ManifestImageRow> rows) throws Exception {
		List<String[]> items = new ArrayList<>();
		for (ManifestImageRow r : rows) items.add(new String[] { r.getHref(), r.getId(), r.getMediaType(), r.getProperties() });
		boolean[] applied = applyManifest(opf, "Images/", items);
		for (int i = 0; i < rows.size(); i++) rows.get(i).applied = applied[i];
	}

	/**
	 * folder(예: "Text/") 아래 manifest item 을 행(href, id, media-type, properties)과 맞춘다:
	 * 없는 href 는 더하고(true 로 표시), 폴더에 파일이 없는 item 은 그 spine itemref 와 함께 지운다.
	 */
	private static boolean[] applyManifest(File opf, String folder, List<String[]> rows) throws Exception {
		// The OPF must contain both a manifest and a spine element.
		Document doc = parse(opf);
		Element manifest = (Element) doc.getElementsByTagNameNS(OPF_NS, "manifest").item(0);
		Element spine = (Element) doc.getElementsByTagNameNS(OPF_NS, "spine").item(0);
		Set<String> hrefs = new HashSet<>();
		for (String[] r : rows) hrefs.add(r[0]);
		Set<String> ids = new HashSet<>();
		Map<String, Element> byHref = new HashMap<>();
		NodeList items = manifest.getElementsByTagNameNS(OPF_NS, "item");
		// The loop runs backwards over the live list because items are removed inside it. Items
		// outside the folder are kept, and their ids are reserved so that new ids never clash with
		// them.
		for (int i = items.getLength() - 1; i >= 0; i--) {
			Element item = (Element) items.item(i);
			String href = item.getAttribute("href");
			if (href.startsWith(folder) && !hrefs.contains(href)) {
				NodeList refs = spine.getElementsByTagNameNS(OPF_NS, "itemref");
				for (int j = refs.getLength() - 1; j >= 0; j--) {
					// Every itemref pointing at the removed item goes too, so the spine never
					// refers to a missing manifest id.
					if (item.getAttribute("id").equals(((Element) refs.item(j)).getAttribute("idref"))) remove((Element) refs.item(j));
				}
				remove(item);
			} else {
				byHref.put(href, item);
				ids.add(item.getAttribute("id"));
			}
		}
		boolean[] applied = new boolean[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			String[] r = rows.get(i);
			// An href that is already listed is left as it is, even if the row's media-type or
			// properties differ, and its flag stays false.
			if (byHref.containsKey(r[0])) continue;
			String id = r[1];
			// ids.add fails while the id is taken, which yields "a_png", then "a_png_2", then
			// "a_png_3". Accepted ids join the set, so two rows with the same base id also get
			// distinct ids.
			for (int n = 2; !ids.add(id); n++) id = r[1] + "_" + n;
			Element item = doc.createElementNS(OPF_NS, "item");
			item.setAttribute("id", id);
			item.setAttribute("href", r[0]);
			item.setAttribute("media-type", r[2]);
			// An empty properties value adds no attribute.
			if (!r[3].isEmpty()) item.setAttribute("properties", r[3]);
			append(manifest, item);
			applied[i] = true;
		}
		save(opf, doc);
		return applied;
	}

	private static List<File> files(File dir, String mediaTypePrefix) {
		List<File> list = new ArrayList<>();
		// Only direct child files are listed, with no recursion. listFiles returns null for a
		// missing folder or a non-folder, and that case gives an empty list.
		File[] files = dir.listFiles(File::isFile);
		if (files == null) return list;
		for (File f : files) {
			// A prefix match: "image/" takes every image type that getMediaType knows, while the
			// xhtml prefix takes xhtml, html and htm.
			if (OpfNcxUpdater.getMediaType(f.getName()).startsWith(mediaTypePrefix)) list.add(f);
		}
		return list;
	}

	// 파일명 → manifest id (영문/숫자 밖의 글자는 _)
	private static String idOf(String fileName) {
		// For example, "Cover Page.jpg" becomes "Cover_Page_jpg". Distinct names such as "a-b.png"
		// and "a b.png" collapse to the same id, and applyManifest then adds a suffix.
		return fileName.replaceAll("[^a-zA-Z0-9]", "_");
	}

	/**
	 * Reads the OPF straight from the file system rather than through the workspace, with external
	 * entities and external DTD loading turned off.
	 */
	private static Document parse(File opf) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(opf);
	}

	// content.opf 를 쓰고, 워크스페이스의 같은 파일을 새로 읽게 한다
	private static void save(File opf, Document doc) throws Exception {
		// No indent property is set, so the layout in the file comes only from the whitespace text
		// nodes that append and remove maintain.
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.transform(new DOMSource(doc), new StreamResult(opf));
		// Each workspace file at this location is refreshed so the workspace sees the new
		// contents. A file outside the workspace matches nothing here.
		for (IFile f : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(opf.toURI())) {
			f.refreshLocal(IResource.DEPTH_ZERO, null);
		}
	}

	// 앞 형제의 들여쓰기를 따라 덧붙인다
	private static void append(Element parent, Element child) {
		// When the parent ends in blank text, which is the indentation before its closing tag, the
		// child goes in front of that text on a new "\n    " line. Otherwise the child is wrapped
		// with a new line before it and a "\n  " line after it.
		Node last = parent.getLastChild();
		if (last != null && last.getNodeType() == Node.TEXT_NODE && last.getNodeValue().isBlank()) {
			parent.insertBefore(parent.getOwnerDocument().createTextNode("\n    "), last);
			parent.insertBefore(child, last);
		} else {
			parent.appendChild(parent.getOwnerDocument().createTextNode("\n    "));
			parent.appendChild(child);
			parent.appendChild(parent.getOwnerDocument().createTextNode("\n  "));
		}
	}

	/**
	 * The blank text before the element is removed with it, so no empty lines are left behind.
	 */
	private static void remove(Element e) {
		Node prev = e.getPreviousSibling();
		if (prev != null && prev.getNodeType() == Node.TEXT_NODE && prev.getNodeValue().isBlank()) {
			e.getParentNode().removeChild(prev);
		}
		e.getParentNode().removeChild(e);
	}
}
