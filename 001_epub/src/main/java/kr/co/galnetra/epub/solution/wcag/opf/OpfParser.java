/*
 * Builds an OpfModel from content.opf. It reads dc:title and dc:language, then picks the
 * identifier that the package's unique-identifier names. Every manifest item is indexed by both id
 * and href, and spine idrefs are listed in order.
 */
package kr.co.galnetra.epub.solution.wcag.opf;

import kr.co.galnetra.epub.solution.wcag.model.OpfModel;
import kr.co.galnetra.epub.solution.wcag.xhtml.XhtmlParser;

import org.eclipse.core.resources.IFile;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

// content.opf 를 읽어 메타(제목/언어/식별자), manifest, spine 을 OpfModel 로 만든다
public class OpfParser {

    public static OpfModel parse(IFile opf) throws Exception {
        Document doc = XhtmlParser.parse(opf); // XML 파서
        OpfModel m = new OpfModel();
        // dc|title is jsoup's selector syntax for the namespaced tag dc:title. A missing element
        // leaves the field null.
        m.title = text(doc.selectFirst("metadata > dc|title"));
        m.language = text(doc.selectFirst("metadata > dc|language"));
        Element pkg = doc.selectFirst("package");
        String uid = pkg != null ? pkg.attr("unique-identifier") : "";
        // For unique-identifier="uid" this picks dc:identifier id="uid". If the attribute is empty
        // or matches nothing, the first dc:identifier is used instead.
        Element id = uid.isEmpty() ? null : doc.selectFirst("metadata > dc|identifier[id=" + uid + "]");
        m.identifier = text(id != null ? id : doc.selectFirst("metadata > dc|identifier"));

        for (Element item : doc.select("manifest > item")) {
            OpfModel.ManifestItem it = new OpfModel.ManifestItem();
            it.href = item.attr("href");
            // A missing media-type or properties attribute stays null rather than an empty string.
            // SpineCollector and OpfPathResolver test for null.
            it.mediaType = item.hasAttr("media-type") ? item.attr("media-type") : null;
            it.properties = item.hasAttr("properties") ? item.attr("properties") : null;
            m.manifestById.put(item.attr("id"), it);
            m.manifestByHref.put(it.href, it);
        }
        for (Element ref : doc.select("spine > itemref")) {
            m.spineIdrefs.add(ref.attr("idref"));
        }
        return m;
    }

    /**
     * Null for a missing element; otherwise its text, trimmed.
     */
    private static String text(Element e) {
        return e == null ? null : e.text().trim();
    }
}
