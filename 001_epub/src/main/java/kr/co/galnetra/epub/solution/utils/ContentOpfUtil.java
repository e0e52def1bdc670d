/*
 * Edits an EPUB package document (OEBPS/content.opf) in the workspace project named by
 * EpubPreferenceManager, and parses it with external entities and DTD loading turned off.
 * updateOpfManifestAudio adds audio and SMIL manifest items, links a chapter's XHTML item to its
 * overlay, and writes the file through java.io. applyOpf adds one Text/ file through OpfNcxUpdater
 * unless isIdExistsInOpf already finds its derived id. dedupeMetadataManifestAndSpine drops
 * repeated children of metadata, manifest and spine, keyed by canonicalKey, then saves through
 * IFile with blank lines stripped. Each public method reparses the file, so they share no state
 * except the file itself.
 */
package kr.co.galnetra.epub.solution.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kr.co.galnetra.epub.solution.preferences.EpubPreferenceManager;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContentOpfUtil {
	/**
	 * When true, spine entries are duplicates if their normalized idref matches; when false, the
	 * whole canonicalKey of the itemref must match, attributes such as linear included.
	 */
	private static final boolean SPINE_DUP_BY_IDREF_ONLY = true;

	/**
	 * content.opf manifest에 Audio / smil  추가.
	 */
	public static void updateOpfManifestAudio(String chapter, List<File> mp3Files) throws Exception {
		// Entries are appended unconditionally, so a second call for the same chapter adds a
		// second set; the save below uses FileOutputStream on the filesystem location, not IFile.
		File opfFile = ResourcesPlugin.getWorkspace().getRoot().getProject(EpubPreferenceManager.getInstance().getProjectName()).getFile("OEBPS/content.opf").getLocation().toFile();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(opfFile);

		// Only the first manifest element is used; if there is none, item(0) is null and the first
		// appendChild throws NullPointerException.
		org.w3c.dom.Node manifest = doc.getElementsByTagName("manifest").item(0);

		// 🎵 mp3 파일 추가
		for (File mp3 : mp3Files) {
			String filename = mp3.getName();
			// Only the literal ".mp3" is replaced, so "ch01.mp3" becomes id "ch01_mp3", while
			// "ch01.MP3" keeps its extension in the id.
			String id = filename.replace(".mp3", "_mp3");
			Element item = doc.createElement("item");
			item.setAttribute("id", id);
			item.setAttribute("href", "Audio/" + filename);
			item.setAttribute("media-type", "audio/mpeg");
			manifest.appendChild(item);
		}

		// 📘 smil 추가
		Element smilItem = doc.createElement("item");
		// This id, e.g. "ch01_smil", is the same value written into media-overlay below, so the
		// two must stay in step.
		smilItem.setAttribute("id", chapter + "_smil");
		smilItem.setAttribute("href", "Smil/" + chapter + ".smil");
		smilItem.setAttribute("media-type", "application/smil+xml");
		manifest.appendChild(smilItem);

		// 🔧 Text/chapter.xhtml에 media-overlay 삽입
		NodeList items = doc.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element)items.item(i);
			if (item.getAttribute("href").equals("Text/" + chapter + ".xhtml")) {
				item.setAttribute("media-overlay", chapter + "_smil");
			}
		}

		// 🧾 저장
		try (FileOutputStream out = new FileOutputStream(opfFile)) {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(out));
		}

		System.out.println("✔ OPF 업데이트 완료");
	}

	/**
	 * The dialog is shown only when an item was actually added and isMessageOpen is true.
	 */
	public static void applyOpf(Shell shell, String fileName, String message, boolean isMessageOpen) {
		String projectName = EpubPreferenceManager.getInstance().getProjectName();
		boolean isXhtml = true;
		boolean addToScripted = false;
		boolean addToLinearNo = false;
		IFolder iFolder = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName).getFolder("OEBPS/Text");
		IPath baseFolderPath = iFolder.getProjectRelativePath();
		String relativePath = baseFolderPath.append(fileName).toString();
		String pathParam = "OEBPS/";
		// relativePath is project-relative, e.g. "OEBPS/Text/a.xhtml"; cutting the "OEBPS/" prefix
		// gives href "Text/a.xhtml", relative to the OPF's folder.
		String href = relativePath.substring(pathParam.length());

		// Every character outside ASCII letters and digits becomes "_", so "ch 01.xhtml" yields
		// "ch_01_xhtml"; "a-b.xhtml" and "a_b.xhtml" share one id, and the second one is then
		// skipped.
		String id = fileName.replaceAll("[^a-zA-Z0-9]", "_");

		IFile opfFile = iFolder.getProject().getFile("OEBPS/content.opf");

		// 이미 존재하는지 확인
		boolean exists = isIdExistsInOpf(opfFile, id);

		if (!exists) {
			OpfNcxUpdater.addFileToOpf(opfFile, id, href, OpfNcxUpdater.getMediaType(fileName), isXhtml, addToScripted, addToLinearNo);
			if (isMessageOpen) {
				// asyncExec queues the box on the UI thread, so this can be called off that thread
				// and returns before the box appears.
				Display.getDefault().asyncExec(() -> EpubDialogUtil.showMessageBox(shell, message));
			}
		}
		else {
			System.out.println("이미 존재하는 id: " + id + " → 추가하지 않음");
		}
	}

	/**
	 * Any read or parse failure is printed and reported as false, so applyOpf then goes ahead and
	 * adds the entry.
	 */
	private static boolean isIdExistsInOpf(IFile opfFile, String id) {
		try (InputStream is = opfFile.getContents()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(is);

			NodeList items = doc.getElementsByTagName("item");
			for (int i = 0; i < items.getLength(); i++)
				{
				Element item = (Element)items.item(i);
				if (id.equals(item.getAttribute("id")))
					return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
     * content.opf 에서 <metadata>, <manifest>, <spine> 의 중복을 제거한다.
     * - 메타데이터는 "네임스페이스+이름+정렬된 속성+정규화된 텍스트"를 키로 비교
     * - manifest item은 동일한 키(모든 속성 포함) 기준으로 비교
     * - spine itemref는 기본적으로 idref만 있으면 idref 기준 dedupe (옵션)
     *
     * IFile 인자는 opf 파일(예: OEBPS/content.opf)이어야 함.
     */
    public static void dedupeMetadataManifestAndSpine(IFile opfFile) throws Exception {
        // Namespace awareness lets canonicalKey use getNamespaceURI and getLocalName. Each section
        // is only processed if found, and the file is rewritten even when nothing was removed.
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        f.setNamespaceAware(true);
        try (InputStream is = opfFile.getContents()) {
            DocumentBuilder b = f.newDocumentBuilder();
            Document doc = b.parse(is);
            // metadata
            Element metadata = (Element) first(doc, "metadata");
            if (metadata != null) removeDuplicateChildren(metadata);
            // manifest
            Element manifest = (Element) first(doc, "manifest");
            if (manifest != null) removeDuplicateChildren(manifest);
            // spine
            Element spine = (Element) first(doc, "spine");
            if (spine != null) removeDuplicateSpine(spine);
            // write back (사람이 읽기 좋은 들여쓰기 저장)
            writeDocumentToFile(doc, opfFile);
        }
    }

    /**
     * The document is serialized to memory first so the text can be cleaned before
     * IFile.setContents replaces the file; FORCE writes even if the workspace is out of sync with
     * the disk.
     */
    private static void writeDocumentToFile(Document doc, IFile file) throws Exception {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // indent-amount property not always supported, but try
        try {
            // Transformers that do not know this key throw IllegalArgumentException, which is
            // ignored so the default indentation applies.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        } catch (IllegalArgumentException ignore) {}

        DOMSource source = new DOMSource(doc);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        StreamResult result = new StreamResult(out);
        transformer.transform(source, result);

        String xml = out.toString("UTF-8");
        // 정리: 빈 줄 제거
        xml = xml.replaceAll("(?m)^\\s*$[\n\r]{1,}", ""); // 빈 줄 제거
        // 다시 IFile에 씀
        java.io.ByteArrayInputStream newInput = new java.io.ByteArrayInputStream(xml.getBytes("UTF-8"));
        file.setContents(newInput, IFile.FORCE, null);
    }

    // --- 내부 유틸 ---

    private static void removeDuplicateChildren(Element parent) {
        // Walking backwards keeps the last occurrence of each key and removes earlier ones; it
        // also keeps the live NodeList's lower indices valid after each removal.
        NodeList children = parent.getChildNodes();
        Set<String> seen = new HashSet<>();
        for (int i = children.getLength() - 1; i >= 0; i--) {
            Node n = children.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            Element e = (Element) n;
            String key = canonicalKey(e);
            if (!seen.add(key)) {
            	System.out.println("e.getLocalName()" + e.getLocalName());
                parent.removeChild(e);
            }
        }
    }

    private static void removeDuplicateSpine(Element spine) {
    	NodeList itemrefs = spine.getElementsByTagName("itemref");
        Set<String> seen = new HashSet<>();
        // As above, the last itemref per idref survives: idrefs a, b, a leave b, a.
        for (int i = itemrefs.getLength() - 1; i >= 0; i--) {
            Element itemref = (Element) itemrefs.item(i);
            if (SPINE_DUP_BY_IDREF_ONLY) {
                String idref = normalize(itemref.getAttribute("idref"));
                // normalize never returns null, so only blank idrefs are skipped, and such
                // itemrefs are never removed.
                if (idref == null || idref.isEmpty()) continue;
                if (!seen.add(idref)) {
                    spine.removeChild(itemref);
                }
            } else {
                // fallback: compare full itemref (idref + linear + properties...)
                String key = canonicalKey(itemref);
                if (!seen.add(key)) spine.removeChild(itemref);
            }
        }
    }

    /**
     * 요소의 전체 키 생성. (네임스페이스 + localName + 정렬된 속성 + 텍스트(정규화))
     */
    private static String canonicalKey(Element e) {
        // Example: an item with id="c1" href="Text/c1.xhtml" gives
        // "<ns>|item|href=Text/c1.xhtml&id=c1&|" with an empty text part.
        String ns = e.getNamespaceURI() == null ? "" : e.getNamespaceURI();
        String ln = e.getLocalName() != null ? e.getLocalName() : e.getTagName();
        StringBuilder sb = new StringBuilder();
        sb.append(ns).append("|").append(ln).append("|");
        // attributes sorted
        List<String> attrs = new ArrayList<>();
        NamedNodeMap map = e.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Node a = map.item(i);
            String aname = a.getNodeName();
            // Namespace declarations are left out, but prefixed attribute names keep their prefix,
            // so two prefixes for one namespace give different keys.
            if (aname != null && aname.startsWith("xmlns")) continue;
            String aval = a.getNodeValue();
            attrs.add(aname + "=" + normalize(aval));
        }
        // Sorting makes the key independent of attribute order in the source.
        Collections.sort(attrs, String.CASE_INSENSITIVE_ORDER);
        for (String s : attrs) sb.append(s).append("&");
        sb.append("|");
        // text content (shallow)
        String text = normalize(textContentShallow(e));
        sb.append(text);
        return sb.toString();
    }

    /**
     * Only direct text and CDATA children are joined, so text inside nested elements does not
     * affect the key.
     */
    private static String textContentShallow(Element e) {
        StringBuilder sb = new StringBuilder();
        NodeList list = e.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node n = list.item(i);
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
            }
        }
        return sb.toString();
    }

    /**
     * "  My   Book\n" and "My Book" both become "My Book"; null becomes "".
     */
    private static String normalize(String s) {
        if (s == null) return "";
        // trim + collapse whitespace
        return s.trim().replaceAll("\\s+", " ");
    }

    private static Node first(Document doc, String tag) {
        NodeList nl = doc.getElementsByTagName(tag);
        return nl.getLength() > 0 ? nl.item(0) : null;
    }
}
