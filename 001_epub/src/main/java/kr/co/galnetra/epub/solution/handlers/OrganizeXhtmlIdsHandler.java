/*
 * Rewrites the id attribute of every h1–h4, p, img and table element in one selected XHTML file
 * and saves the file back into the workspace. run first turns the injected node into a workspace
 * IFile through adaptToIFile. That method tries direct type checks and adapters, then reflective
 * getter calls, then path lookups. run then rejects names that do not end in .xhtml and calls
 * rebuildIdsAlways. After the rewrite it posts an xhtmlUpdated event carrying the file and
 * confirms with a dialog. Ids come only from the base name, the tag and a running counter, so an
 * unchanged file gets the same ids on every run.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class OrganizeXhtmlIdsHandler {

    @Execute
    public void run(Shell shell,
                    IStructuredSelection selection,
                    IEventBroker eventBroker,
                    Object fileNode)
            throws CoreException, Exception {

        // Only fileNode is resolved here; the selection parameter is not consulted by this method.
        IFile file = adaptToIFile(fileNode);
        if (file == null) {
            MessageDialog.openInformation(shell, "id 정리하기", "선택된 XHTML 파일이 없습니다.");
            return;
        }

        if (!isXhtml(file)) {
            MessageDialog.openInformation(shell, "id 정리하기", "XHTML 파일이 아닙니다: " + file.getName());
            return;
        }

        // 무조건 재생성
        rebuildIdsAlways(file);

        // post delivers the event asynchronously, so subscribers may run after the dialog below
        // opens; the file travels under the key "iFile".
        if (eventBroker != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("iFile", file);
            eventBroker.post("gomsbook/event/xhtmlUpdated", data);
        }

        MessageDialog.openInformation(shell, "id 정리하기", "완료: " + file.getName());
    }

    // ---------- 타겟 수집 ----------
    private List<IFile> collectTargets(IStructuredSelection selection, Object fileNode) {
        Set<IFile> files = new LinkedHashSet<>();

        // 우클릭 노드
        IFile fromNode = adaptToIFile(fileNode);
        if (fromNode != null) files.add(fromNode);

        // 선택 자원
        if (selection != null) {
            for (Object o : selection.toArray()) {
                IFile f = adaptToIFile(o);
                if (f != null) files.add(f);
            }
        }
        return new ArrayList<>(files);
    }

    // ---------- 유틸 ----------
    private IFile adaptToIFile(Object o) {
        if (o == null) return null;
        if (o instanceof IFile f) return f;

        // The IFile adapter is tried first, then the IResource adapter. The second result is
        // accepted only when it is a file, so a folder or project falls through to the reflective
        // lookups.
        if (o instanceof IAdaptable a) {
            Object r = a.getAdapter(IFile.class);
            if (r instanceof IFile rf) return rf;
            r = a.getAdapter(IResource.class);
            if (r instanceof IFile rf) return rf;
        }

        IFile r = tryGetIFileByReflection(o);
        if (r != null) return r;

        r = tryGetIFileByPathReflection(o);
        if (r != null) return r;

        return null;
    }

    private IFile tryGetIFileByReflection(Object o) {
        // getMethod finds only public no-argument methods. A missing method, a failing call or a
        // non-file result is swallowed, and the next name is tried.
        for (String m : new String[]{"getIFile", "getFile", "getResource"}) {
            try {
                Method mm = o.getClass().getMethod(m);
                Object r = mm.invoke(o);
                if (r instanceof IFile f) return f;
                if (r instanceof IResource res && res instanceof IFile f2) return f2;
                if (r instanceof IAdaptable ad) {
                    Object a = ad.getAdapter(IFile.class);
                    if (a instanceof IFile f3) return f3;
                }
            } catch (Exception ignore) {}
        }
        return null;
    }

    private IFile tryGetIFileByPathReflection(Object o) {
        // The first name whose result is an IPath or a non-blank String ends the loop, even when
        // no workspace file matches it. Later names are tried only after an exception or a result
        // of another type.
        for (String m : new String[]{"getFullPath", "getPath", "getLocation", "getRelativePath"}) {
            try {
                Method mm = o.getClass().getMethod(m);
                Object r = mm.invoke(o);
                if (r instanceof IPath p) return fileFromWorkspacePath(p);
                if (r instanceof String s && !s.isBlank()) return fileFromWorkspacePath(new Path(s));
            } catch (Exception ignore) {}
        }
        return null;
    }

    private IFile fileFromWorkspacePath(IPath p) {
        IFile f = ResourcesPlugin.getWorkspace().getRoot().getFile(p);
        if (f != null && f.exists()) return f;
        // A relative path such as "Book/OEBPS/ch1.xhtml" is retried as "/Book/OEBPS/ch1.xhtml",
        // because workspace-root paths begin with the project segment.
        if (!p.isAbsolute()) {
            IPath p2 = new Path("/" + p.toString());
            IFile f2 = ResourcesPlugin.getWorkspace().getRoot().getFile(p2);
            if (f2 != null && f2.exists()) return f2;
        }
        return null;
    }

    private boolean isXhtml(IFile file) {
        // The check ignores case: "Ch1.XHTML" passes and "ch1.html" does not.
        String name = file.getName().toLowerCase();
        return name.endsWith(".xhtml");
    }

    private String baseNameOf(IFile file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Only the last extension is stripped, so "ch.01.xhtml" gives "ch.01". A name whose only
        // dot is at index 0, such as ".xhtml", is kept whole.
        return (dot > 0) ? name.substring(0, dot) : name;
    }

    /**
     * 무조건 id 재생성:
     * h1~h4 → {base}_{tagName}_{index}
     * p     → {base}_p_{index}
     * img   → {base}_img_{index}
     * table → {base}_table_{index}
     */
    private void rebuildIdsAlways(IFile file) throws Exception {
        String base = baseNameOf(file);

        // 파일 읽기
        String xhtml;
        // getContents(true) reads even when the workspace is out of sync with the disk. The bytes
        // are decoded as UTF-8 whatever encoding the file declares.
        try (InputStream is = file.getContents(true)) {
            xhtml = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }

        // XML 모드로 파싱 (EPUB XHTML임)
        Document doc = Jsoup.parse(xhtml, "", Parser.xmlParser());
        // Pretty printing is off so the text and whitespace layout survive the round trip. XML
        // syntax keeps void elements such as img self-closed.
        doc.outputSettings()
                .charset(StandardCharsets.UTF_8)
                .prettyPrint(false)
                .syntax(Document.OutputSettings.Syntax.xml);

        // One counter is shared by all tags in document order. For "ch1.xhtml" holding h1, p, p,
        // img, the ids become ch1_h1_1, ch1_p_2, ch1_p_3 and ch1_img_4.
        int seq = 1;

        // h1~h4, p, img, table 순서대로 처리 (문서 순서 유지)
        Elements targets = doc.select("h1, h2, h3, h4, p, img, table");
        for (Element el : targets) {
            String tag = el.tagName().toLowerCase();
            String newId = base + "_" + tag + "_" + seq;
            // Any existing id is overwritten, so fragment links that used the old ids no longer
            // match.
            el.attr("id", newId);
            seq++;
        }

        // 저장 (XHTML은 XML 규칙 유지)
        String updated = doc.outerHtml();
        try (ByteArrayInputStream bis = new ByteArrayInputStream(updated.getBytes(StandardCharsets.UTF_8))) {
            // force=true writes even if the resource is out of sync, and keepHistory=true keeps
            // the previous content in local history.
            file.setContents(bis, true, true, null);
        }
    }
}
