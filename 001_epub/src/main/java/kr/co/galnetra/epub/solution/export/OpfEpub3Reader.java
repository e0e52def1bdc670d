/*
 * Reads the title, cover image href and spine order that PDF export needs from an EPUB package
 * document. One pass over the manifest items builds an id-to-href map and picks up an EPUB 3
 * cover-image item. An EPUB 2 meta name="cover" is used only when that pass found none, and it
 * resolves through the same map. The spine itemrefs are mapped through the map into an ordered
 * href list.
 */
package kr.co.galnetra.epub.solution.export;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * EPUB3 content.opf 에서 PDF 내보내기에 쓰는 정보(제목, 표지 이미지, spine 순서)를 읽는다.
 */
public final class OpfEpub3Reader {

    private static final String OPF_NS = "http://www.idpf.org/2007/opf";
    private static final String DC_NS = "http://purl.org/dc/elements/1.1/";

    private OpfEpub3Reader() {}

    /**
     * @param title          dc:title
     * @param coverImageHref 표지 이미지 href (OPF 기준 상대 경로, properties="cover-image" 또는 meta name="cover")
     * @param spineHrefs     spine itemref 순서대로의 href (OPF 기준 상대 경로)
     */
    public record Opf3Info(String title, String coverImageHref, List<String> spineHrefs) {}

    /**
     * Namespace awareness is required, because every lookup below uses the OPF or DC namespace
     * URI.
     */
    public static Opf3Info read(File opf) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = dbf.newDocumentBuilder().parse(opf);

        NodeList titles = doc.getElementsByTagNameNS(DC_NS, "title");
        // Only the first dc:title is used, and the title is null when there is none.
        String title = titles.getLength() > 0 ? titles.item(0).getTextContent().trim() : null;

        // manifest: id -> href
        Map<String, String> hrefById = new HashMap<>();
        String coverImageHref = null;
        NodeList items = doc.getElementsByTagNameNS(OPF_NS, "item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            // If two items share an id, the later href wins.
            hrefById.put(item.getAttribute("id"), item.getAttribute("href"));
            // Padding with spaces turns this into a whole-token match: "cover-image svg" matches,
            // "my-cover-image" does not, and a missing attribute gives no match.
            if (coverImageHref == null && (" " + item.getAttribute("properties") + " ").contains(" cover-image ")) {
                coverImageHref = item.getAttribute("href");
            }
        }

        // EPUB2 방식: <meta name="cover" content="아이디"/>
        NodeList metas = doc.getElementsByTagNameNS(OPF_NS, "meta");
        // The loop stops as soon as a cover is known. A cover meta whose content names no manifest
        // id leaves the cover null and lets later metas be tried.
        for (int i = 0; coverImageHref == null && i < metas.getLength(); i++) {
            Element meta = (Element) metas.item(i);
            if ("cover".equals(meta.getAttribute("name"))) {
                coverImageHref = hrefById.get(meta.getAttribute("content"));
            }
        }

        List<String> spineHrefs = new ArrayList<>();
        NodeList refs = doc.getElementsByTagNameNS(OPF_NS, "itemref");
        for (int i = 0; i < refs.getLength(); i++) {
            // Itemrefs whose idref has no manifest item are dropped, so the list can be shorter
            // than the spine.
            String href = hrefById.get(((Element) refs.item(i)).getAttribute("idref"));
            if (href != null) {
                spineHrefs.add(href);
            }
        }

        return new Opf3Info(title, coverImageHref, spineHrefs);
    }
}
