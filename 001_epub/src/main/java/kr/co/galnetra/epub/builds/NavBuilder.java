/*
 * Builds an EPUB navigation document from a package (OPF) file. generateNavFromOpf reads manifest
 * items into an id-to-href map (XHTML types only) and an id-to-properties map, then walks the
 * spine itemrefs in order. It skips nav, cover and unmapped entries, and for each remaining
 * chapter it collects a file stem plus a title read from the chapter file under baseDir.
 * generateNavXhtml turns those two parallel lists into an XHTML document with a toc nav and a
 * hidden landmarks nav. saveNav writes it into OEBPS/Text under the project path and then calls
 * ContentOpfManager; the callback fires last.
 */
package kr.co.galnetra.epub.builds;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kr.co.galnetra.epub.managers.ContentOpfManager;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NavBuilder {

    /**
     * If the OPF or any chapter file fails to parse, the exception propagates and the callback is
     * never called.
     */
    public static void generateNavFromOpf(File opfFile, File baseDir, File navFile, final NavProcessingCallback callback ) throws Exception {
    	
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // External general and parameter entities and the external DTD are turned off, so parsing
        // the OPF does not load files named by its DOCTYPE or entity declarations.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document opfDoc = builder.parse(opfFile);
        
        System.out.println("opfDoc : " + opfDoc.getNodeName());
        System.out.println("navFile : " + navFile.getName());

        // 1) 매니페스트 파싱: XHTML만 맵에 저장 (id -> href)
        //    동시에 properties를 id -> props로 기록해 둔다.
        Map<String, String> idToHrefMap = new HashMap<>();
        // Unlike idToHrefMap, this map keeps every manifest item whatever its media type, so a
        // properties lookup works for any spine idref.
        Map<String, String> idToProps   = new HashMap<>();
        NodeList itemList = opfDoc.getElementsByTagName("item");
        for (int i = 0; i < itemList.getLength(); i++) {
            Element item = (Element) itemList.item(i);
            String id        = item.getAttribute("id");
            String href      = item.getAttribute("href");
            String mediaType = item.getAttribute("media-type");
            String props     = item.getAttribute("properties");
            idToProps.put(id, props == null ? "" : props);

            // Media types with parameters also match, e.g. "application/xhtml+xml; charset=utf-8".
            if (isXhtmlMediaType(mediaType)) {
                idToHrefMap.put(id, href);
            }
        }

        // 2) 스파인 순서대로 목차(nav) 엔트리 만들기
        //    - nav 문서 자체(item properties="nav")와 표지(properties="cover-image") itemref는 스킵
        //    - 경로가 cover.xhtml로 끝나는 항목도 스킵
        List<String> chapterIds = new ArrayList<>(); // nav 안에서 사용할 파일명(without ext)
        List<String> titles     = new ArrayList<>(); // 각 장 타이틀
        NodeList itemrefList = opfDoc.getElementsByTagName("itemref");
        for (int i = 0; i < itemrefList.getLength(); i++) {
            Element itemref = (Element) itemrefList.item(i);
            String idref = itemref.getAttribute("idref");

            // nav/cover 제외: properties로 판별
            String props = idToProps.getOrDefault(idref, "");
            // This is a substring test on the whole properties value, so a value such as "svg nav"
            // is skipped as well.
            if (props.contains("nav") || props.contains("cover-image")) continue;

            // href 확보 (XHTML만 매핑되어 있으므로 없으면 스킵)
            String href = idToHrefMap.get(idref);
            // The idref has no id in the manifest, or its item is not an XHTML type; it is logged
            // and left out of the toc.
            if (href == null) {
                // SMIL/이미지/스타일 등은 spine에 없어야 정상. 여기서 걸리면 OPF 구조 확인 필요.
                System.out.println("[WARN] spine idref 매핑 실패: " + idref);
                continue;
            }

            // 혹시 매니페스트에서 경로로 직접 cover가 들어왔다면 스킵 (이중 안전)
            if (href.endsWith("cover.xhtml") || href.endsWith("/cover.xhtml")) continue;

            // nav에서 쓸 파일명(확장자 제거). catch-all.html -> catch-all
            chapterIds.add(stripExtension(new File(href).getName()));

            // 제목 추출(원본 경로 구조를 유지한다고 가정: baseDir/href)
            File xhtmlFile = new File(baseDir, href);
            // The chapter path is href resolved against baseDir, e.g. baseDir/Text/ch01.xhtml.
            String title = extractTitleFromXhtml(xhtmlFile); // <title> 또는 첫 <h1>, 없으면 파일명
            // chapterIds and titles are appended together in every kept iteration, so index i in
            // both lists refers to the same chapter; generateNavXhtml checks this pairing.
            titles.add(title != null ? title : stripExtension(new File(href).getName()));
        }

        // 3) XML Document를 생성하여 데이터를 설정하고 XHTML로 변환
        generateNavXhtml(chapterIds, titles, navFile);

        // saveNav catches its own DOM, IO and transform errors, so a failed write still reaches
        // this call.
        callback.onComplite();
    }

    public static void generateNavXhtml(List<String> chapterIds, List<String> titles, File outputFile) throws Exception {
        // Precondition: both lists are non-null and the same size, with entry i of titles
        // labelling entry i of chapterIds.
        if (chapterIds == null || titles == null || chapterIds.size() != titles.size()) {
            throw new IllegalArgumentException("chapterIds와 titles의 크기가 일치해야 합니다.");
        }
        
        System.out.println("outputFile : " + outputFile.getName());

        // XML Document 생성
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.newDocument();

        // <html> 요소 생성
        Element html = doc.createElement("html");
        // Elements come from createElement, so the namespace declarations are set as plain
        // attributes and are serialized as written.
        html.setAttribute("xmlns", "http://www.w3.org/1999/xhtml");
        html.setAttribute("xmlns:epub", "http://www.idpf.org/2007/ops");
        doc.appendChild(html);

        // <head> 요소 생성
        Element head = doc.createElement("head");
        Element title = doc.createElement("title");
        title.setTextContent("목차");
        head.appendChild(title);
        Element link = doc.createElement("link");
        link.setAttribute("rel", "stylesheet");
        link.setAttribute("type", "text/css");
        link.setAttribute("href", "../Styles/nav.css");
        head.appendChild(link);
        html.appendChild(head);

        // <body> 요소 생성
        Element body = doc.createElement("body");
        body.setAttribute("id", "body");
        body.setAttribute("epub:type", "frontmatter");

        // <nav> (toc) 생성
        Element navToc = doc.createElement("nav");
        navToc.setAttribute("epub:type", "toc");
        navToc.setAttribute("id", "toc");
        navToc.setAttribute("role", "doc-toc");

        Element h1 = doc.createElement("h1");
        h1.setTextContent("목차");
        navToc.appendChild(h1);

        Element ol = doc.createElement("ol");
        for (int i = 0; i < chapterIds.size(); i++) {
            String id = chapterIds.get(i);
            String label = titles.get(i);
            Element li = doc.createElement("li");
            Element a = doc.createElement("a");
            // Every link is rebuilt as ../Text/<stem>.xhtml, so a manifest href
            // "Text/catch-all.html" links to "../Text/catch-all.xhtml".
            a.setAttribute("href", "../Text/" + id + ".xhtml");
            a.setTextContent(label);
            li.appendChild(a);
            ol.appendChild(li);
        }
        navToc.appendChild(ol);
        body.appendChild(navToc);

        // <nav> (landmarks) 생성
        Element navLandmarks = doc.createElement("nav");
        navLandmarks.setAttribute("epub:type", "landmarks");
        navLandmarks.setAttribute("id", "landmarks");
        // An empty value is serialized as hidden="".
        navLandmarks.setAttribute("hidden", "");

        Element h1Landmarks = doc.createElement("h1");
        h1Landmarks.setTextContent("Landmarks");
        navLandmarks.appendChild(h1Landmarks);

        Element olLandmarks = doc.createElement("ol");
        Element liCover = doc.createElement("li");
        Element aCover = doc.createElement("a");
        aCover.setAttribute("epub:type", "cover");
        // The cover landmark is always written, whether or not the spine held a cover page.
        aCover.setAttribute("href", "../Text/cover.xhtml");
        aCover.setTextContent("Cover");
        liCover.appendChild(aCover);
        olLandmarks.appendChild(liCover);
        navLandmarks.appendChild(olLandmarks);
        body.appendChild(navLandmarks);

        html.appendChild(body);

        // XML Document를 파일로 저장
        saveNav(doc, outputFile);
    }
    
    private static void saveNav(Document doc, File file) {
        Path outputDir = null;
 		try {
 			// Only the name of the given file is used. A navFile of /tmp/x/nav.xhtml is written to
 			// <project>/OEBPS/Text/nav.xhtml.
 			outputDir = Paths.get(EpubBuildUtil.getProjectFullPath(), "OEBPS", "Text");
 			System.out.println("outputDir : " + outputDir);

 	        Transformer transformer = TransformerFactory.newInstance().newTransformer();
 	        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
 	        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
 	        StringWriter writer = new StringWriter();
 	        transformer.transform(new DOMSource(doc), new StreamResult(writer));
 	        String xmlString = writer.toString();

 	        System.out.println("xmlString : " + xmlString);
 			// Writes UTF-8 and replaces any existing file; a missing directory ends in the
 			// IOException branch.
 			Files.writeString(outputDir.resolve(file.getName()), xmlString, StandardCharsets.UTF_8);

 			// This is reached only after the write succeeded.
 			ContentOpfManager.getInstance().updateMenifestAndSpine(file.getName());
		} catch (DOMException e) {
			// Errors are printed and not rethrown, so callers cannot tell that saving failed.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}       
    }

    private static String extractTitleFromXhtml(File xhtmlFile) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(xhtmlFile);
        // Tag-name lookup matches the first <title> anywhere in the document; an empty <title>
        // returns "" rather than falling through to <h1>.
        NodeList titleList = doc.getElementsByTagName("title");
        if (titleList.getLength() > 0) {
            return titleList.item(0).getTextContent().trim();
        }
        // 없으면 첫번째 h1 등도 시도
        NodeList h1List = doc.getElementsByTagName("h1");
        if (h1List.getLength() > 0) {
            return h1List.item(0).getTextContent().trim();
        }
        // This never returns null; with neither <title> nor <h1> the name keeps its extension,
        // e.g. "ch01.xhtml".
        return xhtmlFile.getName();
    }

    private static String stripExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        // The test dot > 0 leaves dot-files unchanged (".nav" stays ".nav") and cuts only the last
        // extension ("a.b.xhtml" becomes "a.b").
        return (dot > 0) ? filename.substring(0, dot) : filename;
    }
    
    private static boolean isXhtmlMediaType(String mt) {
        if (mt == null) return false;
        String m = mt.trim().toLowerCase(Locale.ROOT);
        // EPUB2/3에서 XHTML은 application/xhtml+xml
        // text/html로 기입하는 경우도 방어적으로 허용
        if (m.equals("application/xhtml+xml") || m.startsWith("application/xhtml+xml;")) return true;
        // A value such as "text/html;charset=utf-8" is accepted as well.
        if (m.equals("text/html") || m.startsWith("text/html;")) return true; // 관용적으로 허용
        return false;
    }
    
    /**
     * Signals that generateNavFromOpf finished without throwing.
     */
    public interface NavProcessingCallback {
		void onComplite();
	}
}
