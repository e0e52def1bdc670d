/*
 * Inserts an image figure at the caret of the active XHTML editor. The handler resolves the active
 * part's SourceViewer and the IFile stored under "currentFile" in that part's transient data, then
 * shows ImageSelectDialog. It copies the chosen image into OEBPS/Images under a name not yet used,
 * builds a figure snippet whose id is numbered per chapter, and inserts the snippet. It then
 * registers the copy in OEBPS/content.opf and refreshes the project explorer. canExecute applies
 * the same viewer and file checks as execute, so the command is enabled only when execute can find
 * both.
 */
package kr.co.galnetra.epub.solution.handlers;

import jakarta.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.galnetra.epub.managers.EpubPartManager;
import kr.co.galnetra.epub.solution.dialogs.ImageSelectDialog;
import kr.co.galnetra.epub.solution.utils.OpfNcxUpdater;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class InsertImageAtCaretHandler {

    @Inject @Optional private SourceViewer sourceViewer;
    @Inject @Optional private IEventBroker eventBroker;

    // ===== Handler =====

    @CanExecute
    public boolean canExecute(EPartService ps, @Optional SourceViewer injectedSV) {
        // An injected SourceViewer wins; otherwise the viewer is looked up in the active part's
        // own context.
        MPart active = ps.getActivePart();
        if (active == null) return false;

        // SourceViewer 확보(주입 or 파트 컨텍스트)
        SourceViewer sv = (injectedSV != null)
                ? injectedSV
                : (active.getContext() != null ? active.getContext().get(SourceViewer.class) : null);
        if (sv == null) return false;

        // currentFile 필수
        Object f = active.getTransientData().get("currentFile");
        // Only the type is checked here; whether the file still exists is not.
        return (f instanceof IFile);
    }

    @Execute
    public void execute(Shell shell, EPartService partService, @Optional SourceViewer injectedSV) {
        // 활성 파트/뷰어/파일 확보
        MPart activePart = partService.getActivePart();
        if (activePart == null) {
            msg(shell, "활성 편집기를 찾을 수 없습니다.");
            return;
        }

        // Resolves the viewer in the same order as canExecute.
        SourceViewer sv = injectedSV;
        if (sv == null) {
            IEclipseContext partCtx = activePart.getContext();
            if (partCtx != null) {
                sv = partCtx.get(SourceViewer.class);
            }
        }
        if (sv == null) {
            msg(shell, "SourceViewer를 찾을 수 없습니다. 에디터에서 context.set(SourceViewer.class, viewer) 했는지 확인하세요.");
            return;
        }

        Object tf = activePart.getTransientData().get("currentFile");
        if (!(tf instanceof IFile)) {
            msg(shell, "현재 파일(IFile)을 찾을 수 없습니다. part.getTransientData().put(\"currentFile\", iFile) 설정을 확인하세요.");
            return;
        }
        IFile currentFile = (IFile) tf;

        // 다이얼로그
        ImageSelectDialog dlg = new ImageSelectDialog(shell);
        // Cancelling the dialog leaves the project and the document untouched.
        if (dlg.open() != Window.OK) return;

        try {
            IProject project = currentFile.getProject();
            IFolder imagesFolder = project.getFolder("OEBPS/Images");
            ensureFolder(imagesFolder);

            File src = new File(dlg.getImagePath());
            // The Images folder may already have been created when this check aborts.
            if (!src.exists()) {
                msg(shell, "선택한 이미지 파일이 존재하지 않습니다.");
                return;
            }

            String ext = getExtension(src.getName());          // 확장자(점 제외)
            String baseName = getBaseName(src.getName());      // 원본 베이스명
            String targetName;
            // A cover is named cover.<ext>, or cover_2, cover_3 and so on when earlier covers
            // exist.
            if (dlg.isCoverImage()) {
                // 표지는 cover 베이스명 사용 (중복 시 순번 부여)
                targetName = uniqueName(imagesFolder, "cover", ext);
            } else {
                // 일반 이미지는 원본 베이스명 사용
                targetName = uniqueName(imagesFolder, baseName, ext);
            }
            IFile dstFile = imagesFolder.getFile(targetName);

            try (InputStream in = new FileInputStream(src)) {
                // uniqueName returns a name no file has, so create is the usual path; setContents
                // with force overwrites if a file is present.
                if (dstFile.exists()) {
                    dstFile.setContents(in, true, true, null);
                } else {
                    dstFile.create(in, true, null);
                }
            }

            // 삽입할 태그 생성 (id 규칙 적용)
            String srcAttr = ("../Images/" + targetName);

            // chapter 베이스명(예: chapter001) 및 일반이미지 순번 계산
            String fileName = currentFile.getName();                 // "chapter001.xhtml"
            String chapterBase = deriveChapterBase(fileName);        // "chapter001"
            String docText = sv.getDocument().get();                 // 현재 문서
            // Scans the live editor text, unsaved edits included. If the text holds
            // chapter001_img_1 and chapter001_img_4, the new index is 5.
            int imgIndex = nextImageIndex(docText, chapterBase);     // chapterBase_img_# 중 최대+1

            String imgId = chapterBase + "_img_" + imgIndex;         // 일반 이미지용 id
            String html = buildFigureHtml(
                    srcAttr,
                    dlg.getWidthPercent(),
                    dlg.getDescription(),
                    dlg.isUseFigcaption(),
                    dlg.isCoverImage(),
                    dlg.isRadiusImage(),
                    imgId
            );

            // 커서 위치에 삽입
            IDocument doc = sv.getDocument();
            // The widget caret offset differs from the document offset when the viewer shows only
            // part of the document, hence the conversion.
            int offset = sv.widgetOffset2ModelOffset(sv.getTextWidget().getCaretOffset());
            // Length 0 inserts at the caret without replacing any selection, and the snippet is
            // set on its own lines.
            doc.replace(offset, 0, "\n" + html + "\n");

            // OPF 업데이트
            String href = imagesFolder.getProjectRelativePath().append(dstFile.getName()).toString().substring("OEBPS/".length());
            // Any character other than an ASCII letter, a digit or a Hangul syllable becomes "_",
            // so "cover_2.jpg" gives the id "cover_2_jpg".
            String id = dstFile.getName().replaceAll("[^a-zA-Z0-9가-힣]", "_");
            String mediaType = OpfNcxUpdater.getMediaType(dstFile.getName());
            boolean isXhtml = dstFile.getName().toLowerCase().endsWith(".xhtml");
            boolean addToScripted=false, addToLinearNo=false;

            OpfNcxUpdater.addFileToOpf(
                    project.getFile("OEBPS/content.opf"),
                    id, href, mediaType, isXhtml, addToScripted, addToLinearNo
            );

            EpubPartManager.getInstance().refreshProjectExplorer(partService, dstFile.getName());
        } catch (Exception e) {
            msg(shell, "이미지 삽입 중 오류: " + e.getMessage());
        }
    }

// ===== Helper: 메시지 =====

    private static void msg(Shell shell, String m) {
        // Uses the information icon for errors as well as notices.
        MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
        mb.setText("Insert Figure");
        mb.setMessage(m);
        mb.open();
    }

// ===== Helper: 폴더 보장 =====

    private static void ensureFolder(IFolder folder) throws CoreException {
        if (folder.exists()) return;
        IContainer parent = folder.getParent();
        // Creates missing ancestors first, top-down: if OEBPS is missing, it is created before
        // Images, and a closed project is opened before its first folder is created.
        if (parent instanceof IFolder) ensureFolder((IFolder) parent);
        if (parent instanceof IProject && !((IProject) parent).isOpen()) {
            ((IProject) parent).open(null);
        }
        folder.create(true, true, null);
    }

// ===== HTML 생성 (id 규칙 적용) =====

    private static String buildFigureHtml(
            String src,
            int widthPercent,
            String desc,
            boolean useFigcaption,
            boolean isCover,
            boolean isRadius,
            String nonCoverImgId // 예: chapter001_img_3
    ) {
        // The description feeds both alt and figcaption. The caption uses esc, which leaves quotes
        // alone because it is element text and not an attribute. For a non-cover image the output
        // looks like <img id="chapter001_img_1" role="img" src="../Images/pic.png" alt="..."
        // style="width:50%;"/>.
        String safeAlt = escAttr(desc);

        StringBuilder sb = new StringBuilder();
        sb.append("<figure>\n");
        sb.append("  <img ");
        if (isCover) {
            sb.append("id=\"cover\" role=\"doc-cover\" aria-label=\"표지\" ");
        } else {
            // 일반 이미지: chapter001_img_1, chapter001_img_2 ...
            sb.append("id=\"").append(escapeAttr(nonCoverImgId)).append("\" role=\"img\" ");
        }
        if (isRadius) {
            sb.append("class=\"radius-img\" ");
        }
        sb.append("src=\"").append(escAttr(src)).append("\" ");
        sb.append("alt=\"").append(safeAlt).append("\" ");
        // The width is written as given, with no range check.
        sb.append("style=\"width:").append(widthPercent).append("%;\"/>\n");
        if (useFigcaption) {
            sb.append("  <figcaption>").append(esc(desc)).append("</figcaption>\n");
        }
        sb.append("</figure>");
        return sb.toString();
    }

// ===== 이미지 복사/네이밍 =====

    private static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        // The extension is lower-cased. "Photo.JPG" gives "jpg", while "file." and "noext" give
        // "".
        return (dot >= 0 && dot < name.length() - 1) ? name.substring(dot + 1).toLowerCase() : "";
    }

    private static String getBaseName(String name) {
        int dot = name.lastIndexOf('.');
        // Splits at the last dot: "a.b.png" gives "a.b", and ".png" gives an empty base.
        return (dot >= 0) ? name.substring(0, dot) : name;
    }

// ===== XML escape =====

    private static String escapeAttr(String s) {
        if (s == null) return "";
        // "&" is replaced first so the ampersands of the entities added next are not escaped
        // again.
        return s.replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

// ===== id 규칙 보조 =====

    /** "chapter001.xhtml" -> "chapter001" (없으면 "chapter") */
    private static String deriveChapterBase(String fileName) {
        // Splits at the first dot, unlike getBaseName: "chapter001.part.xhtml" gives "chapter001".
        // The prefix test ignores case but the original case is kept, and a name such as
        // "intro.xhtml" falls back to "chapter".
        int dot = fileName.indexOf('.');
        String base = (dot > 0) ? fileName.substring(0, dot) : fileName; // "chapter001"
        return base.toLowerCase().startsWith("chapter") ? base : "chapter";
    }

    /** 문서에서 "<chapterBase>_img_N"의 최대 N 계산 후 +1 (없으면 1부터) */
    private static int nextImageIndex(String docText, String chapterBase) {
        // "chapter001_img_3" 형태를 찾아 최대 N 추출
        String pat = Pattern.quote(chapterBase) + "_img_(\\d+)";
        Pattern p = Pattern.compile(pat);
        Matcher m = p.matcher(docText);
        int max = 0;
        while (m.find()) {
            try {
                // Only a digit run too large for an int can fail to parse; it is skipped and does
                // not affect the maximum.
                int n = Integer.parseInt(m.group(1));
                if (n > max) max = n;
            } catch (NumberFormatException ignore) {}
        }
        return max + 1;
    }

// 설명/figcaption 본문용으로 쓰는 escape
private static String esc(String s) {
    if (s == null) return "";
    // "&" goes first so the "&lt;" and "&gt;" added after it stay intact.
    return s.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;");
}

// 속성 값(src/alt)용 escape
private static String escAttr(String s) {
    if (s == null) return "";
    // Same order as esc, with quotes also escaped for attribute values.
    return s.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;");
}

    // ===== 이름 유일화 =====

    private static String uniqueName(IFolder folder, String base, String ext) throws CoreException {
        // Characters outside ASCII letters, digits, ".", "_" and "-" become "_". A base of "my
        // photo" with ext "png" gives "my_photo.png", then "my_photo_2.png", "my_photo_3.png"
        // while earlier names exist. With an empty ext, no dot is appended.
        String cleanBase = base.replaceAll("[^a-zA-Z0-9._-]", "_");
        String candidate = cleanBase + (ext.isEmpty() ? "" : ("." + ext));
        int i = 2;
        while (folder.getFile(candidate).exists()) {
            candidate = cleanBase + "_" + i + (ext.isEmpty() ? "" : ("." + ext));
            i++;
        }
        return candidate;
    }
}
