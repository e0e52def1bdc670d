/*
 * Reformats, in place, each .xhtml file found directly in the project's OEBPS Text folder. Each
 * file is read as UTF-8 and parsed by HtmlCleaner into a tag tree, which is turned into a W3C DOM
 * with its whitespace-only text nodes removed. The DOM is pretty-printed by a JAXP Transformer at
 * one space per level, then each leading space becomes a tab. Regex cleanup follows, and the
 * result is written back as UTF-8 with LF endings. The steps must run in this order: the tab
 * conversion counts on the one-space indent, and the even indent counts on whitespace nodes being
 * gone first.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HtmlCleanHandler {

    @Execute
    public void execute(Shell shell, IEclipseContext parentContext) {
        System.out.println("EPub HtmlCleanHandler");

        String oebpsTextFolder = EpubBuildUtil.getProjectOEBPSSubFolder("Text");
        File folder = new File(oebpsTextFolder);

        // listFiles returns null when the folder is missing or is not a directory, so both that
        // case and an empty result end here. The suffix test is case-insensitive, and subfolders
        // are not searched.
        File[] xhtmlFiles = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".xhtml"));
        if (xhtmlFiles == null || xhtmlFiles.length == 0) {
            MessageDialog.openInformation(shell, "안내", "XHTML 파일이 없습니다.");
            return;
        }

        ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(shell);
        try {
            // Runs on a forked worker thread and can be cancelled. Each file's failure is caught
            // inside the loop, so one bad file does not stop the rest. The error dialog is posted
            // through asyncExec because this code is not on the UI thread.
            progressDialog.run(true, true, monitor -> {
                monitor.beginTask("HTML 정리 중...", xhtmlFiles.length);

                for (File file : xhtmlFiles) {
                    // Cancellation is checked only between files, so a file already being cleaned
                    // is finished and written.
                    if (monitor.isCanceled()) break;
                    monitor.subTask(file.getName());

                    try {
                        cleanAndFormatHtml(file);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Display.getDefault().asyncExec(() ->
                                MessageDialog.openError(shell, "처리 실패", file.getName() + " 처리 중 오류 발생:\n" + e.getMessage()));
                    }

                    monitor.worked(1);
                }

                monitor.done();
            });
            // Shown after a cancel or after per-file errors too, because neither makes run throw.
            MessageDialog.openInformation(shell, "완료", "HTML 정리 완료!");
        } catch (InvocationTargetException | InterruptedException e) {
            e.printStackTrace();
            MessageDialog.openError(shell, "오류", "처리 중 오류가 발생했습니다:\n" + e.getMessage());
        }
    }

    /**
     * Writing is the last step, so if reading, parsing or transforming throws, the file on disk is
     * left unchanged.
     */
    private void cleanAndFormatHtml(File file) throws IOException {
        // 1) 원문 읽기 (BOM 제거, 앞뒤 공백 trim)
        String raw = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        if (!raw.isEmpty() && raw.charAt(0) == '\uFEFF') raw = raw.substring(1);
        raw = raw.strip();

        // 2) HtmlCleaner: 파싱/직렬화 설정
        HtmlCleaner cleaner = new HtmlCleaner();
        CleanerProperties props = cleaner.getProperties();
        props.setOmitComments(true);                 // 주석 삭제
        props.setOmitDoctypeDeclaration(false);      // 직렬화 단계에선 유지(빈 DOCTYPE은 나중에 제거)
        props.setRecognizeUnicodeChars(true);
        props.setTranslateSpecialEntities(true);
        props.setTreatUnknownTagsAsContent(false);
        props.setAdvancedXmlEscape(true);
        props.setUseEmptyElementTags(true);
        props.setAllowMultiWordAttributes(true);
        props.setOmitXmlDeclaration(false);          // <?xml ...?> 보존
        props.setOmitHtmlEnvelope(false);            // html/head/body 와 xmlns 를 그대로 둔다 (true 면 head·body 가 빠진다)
        props.setAllowHtmlInsideAttributes(true);

        TagNode root;
        try (Reader r = new StringReader(raw)) {
            root = cleaner.clean(r);
        }

        // 3) clean된 TagNode를 W3C DOM으로 변환 (DOCTYPE 보존)
        org.w3c.dom.Document doc;
        try {
            DomSerializer domSerializer = new DomSerializer(props, true);
            doc = domSerializer.createDOM(root);
        } catch (Exception e) {
            throw new IOException("DOM serialization failed", e);
        }
        // 공백만 있는 텍스트 노드 제거(들여쓰기 완전 통일)
        stripWhitespaceTextNodes(doc);

        // 4) Java 표준 Transformer로 pretty-print (레벨당 1스페이스)
        String pretty = transformDomToString(doc, 1);

        // 5) 들여쓰기 스페이스 → 탭 변환 (모든 라인 공통)
        String out = leadingSpacesToTabs(pretty);

        // 6) 정리: 공백 줄 비우기 / 연속 빈 줄 축소 / 앞뒤 공백 트림 / standalone="no" 제거
        out = out.replaceAll("(?m)^[ \t]+$", "");      // 공백만 있는 줄 비우기
        // Every blank line disappears, not just repeated ones: "a\n\n\nb" becomes "a\nb".
        out = out.replaceAll("(?:\\r?\\n){2,}", "\n"); // 빈 줄 1줄로
        out = out.replaceFirst("\\A\\s+", "").replaceAll("\\s+\\z", "");
        // Only the first match is removed, normally in the XML declaration, so a declaration
        // ending in encoding="UTF-8" standalone="no"?> ends in encoding="UTF-8"?>.
        out = out.replaceFirst("\\s+standalone=\"no\"", ""); // 불필요한 standalone 제거

        // 6-1) PUBLIC/SYSTEM id가 비어 있는 DOCTYPE 제거
        out = out.replaceFirst("(?m)^<!DOCTYPE\\s+html\\s+PUBLIC\\s+\"\"\\s+\"\">\\s*\\r?\\n?", "");

        // 7) 개행 정규화 (LF) 후 저장 (UTF-8, BOM 없음)
        out = out.replace("\r\n", "\n");
        Files.writeString(file.toPath(), out, StandardCharsets.UTF_8);
    }

    /** DOM → 문자열 (레벨당 지정한 수의 스페이스로 들여쓰기) */
    private static String transformDomToString(org.w3c.dom.Document doc, int indentSpacesPerLevel) throws IOException {
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer t = tf.newTransformer();
            t.setOutputProperty(OutputKeys.METHOD, "xml");           // XHTML은 실은 XML 규칙임
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            // 들여쓰기 양 설정: JDK Transformer에서 표준 key가 없어 비공식 property 사용
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indentSpacesPerLevel));
            // DOCTYPE 선언 유지
            var dt = doc.getDoctype();
            // For the xml method, a DOCTYPE is written only when DOCTYPE_SYSTEM is set, so a
            // doctype that has only a public id is not emitted.
            if (dt != null) {
                if (dt.getPublicId() != null && !dt.getPublicId().isEmpty())
                    t.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, dt.getPublicId());
                if (dt.getSystemId() != null && !dt.getSystemId().isEmpty())
                    t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dt.getSystemId());
            }
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            // Wrapping failures as IOException lets the per-file catch in execute report them.
            throw new IOException("DOM transform failed", e);
        }
    }

    /** 라인 선행 스페이스를 스페이스 1개당 탭 1개로 치환 */
    private static String leadingSpacesToTabs(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        // Matches each run of spaces at a line start, text lines included. A depth-3 line "   <p>"
        // becomes three tabs, and a tab-indented line is left as is.
        Matcher m = Pattern.compile("(?m)^ +").matcher(s);
        int last = 0;
        while (m.find()) {
            sb.append(s, last, m.start());
            int n = m.end() - m.start();
            sb.append("\t".repeat(n));
            last = m.end();
        }
        // Copies the text after the last match; input with no leading spaces is copied whole.
        sb.append(s, last, s.length());
        return sb.toString();
    }

    /** 공백만 있는 텍스트 노드 제거 (안전장치: 빈 노드 들여쓰기 방지) */
    private static void stripWhitespaceTextNodes(org.w3c.dom.Document doc) throws IOException {
        try {
            XPath xp = XPathFactory.newInstance().newXPath();
            // normalize-space(.)='' selects empty and whitespace-only text nodes in every element,
            // inline and pre elements included.
            NodeList nodes = (NodeList) xp.evaluate("//text()[normalize-space(.)='']",
                    doc, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                Node p = n.getParentNode();
                // A node without a parent is left in place.
                if (p != null) p.removeChild(n);
            }
        } catch (Exception e) {
            throw new IOException("Whitespace text cleanup failed", e);
        }
    }
}
