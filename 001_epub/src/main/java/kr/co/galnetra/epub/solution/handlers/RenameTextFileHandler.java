/*
 * Renames one xhtml chapter file in an EPUB project's Text folder and rewrites references to it.
 * canExec enables the command only for a single selected xhtml file whose folder path looks like a
 * Text folder. execute asks for a new base name through a validating InputDialog and then calls
 * renameTextXhtml. That method moves the file first, then edits content.opf, nav.xhtml and
 * toc.ncx, each found through fixed candidate paths, and finally refreshes the project. An
 * exception from any of these steps is shown in an error dialog.
 */
package kr.co.galnetra.epub.solution.handlers;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class RenameTextFileHandler {

    @Inject Shell shell;

    @CanExecute
    public boolean canExec(@Named("org.eclipse.ui.selection") IStructuredSelection sel) {
        if (sel == null || sel.isEmpty() || sel.size() != 1) return false;

        Object o = sel.getFirstElement();
        // The selected element may be a wrapper, so it is adapted to IFile through the platform
        // adapter manager; an element with no IFile adapter disables the command.
        IFile file = (IFile) Platform.getAdapterManager().getAdapter(o, IFile.class);
        if (file == null || !file.exists()) return false;

        // xhtml만
        if (!"xhtml".equalsIgnoreCase(file.getFileExtension())) return false;

        // OEBPS/Text 하위 파일만
        IContainer parent = file.getParent();
        if (!(parent instanceof IFolder)) return false;

        IFolder f = (IFolder) parent;
        // The path is lowercased so the folder test ignores case; for example /Book/OEBPS/Text
        // becomes /book/oebps/text and matches the first test.
        String path = f.getFullPath().toString().toLowerCase();
        // 보통 /<Project>/OEBPS/Text/xxx.xhtml 형태
        if (!(path.contains("/oebps/text") || path.endsWith("/text") || path.contains("/text/"))) return false;

        return true;
    }

    @Execute
    public void execute(@Named("org.eclipse.ui.selection") IStructuredSelection sel) {
        // execute repeats the selection, existence and extension checks, reporting each failure in
        // a dialog instead of returning false.
        if (sel == null || sel.isEmpty() || sel.size() != 1) return;

        Object o = sel.getFirstElement();
        IFile oldFile = (IFile) Platform.getAdapterManager().getAdapter(o, IFile.class);
        if (oldFile == null || !oldFile.exists()) {
            MessageDialog.openError(shell, "파일명 변경", "선택한 파일을 찾을 수 없습니다.");
            return;
        }

        if (!"xhtml".equalsIgnoreCase(oldFile.getFileExtension())) {
            MessageDialog.openInformation(shell, "파일명 변경", "xhtml 파일만 변경 가능합니다.");
            return;
        }

        IContainer parent = oldFile.getParent();
        if (!(parent instanceof IFolder)) {
            MessageDialog.openError(shell, "파일명 변경", "Text 폴더에서만 변경 가능합니다.");
            return;
        }

        IFolder textFolder = (IFolder) parent;
        String oldName = oldFile.getName();              // 예: header.xhtml
        String oldBase = oldName;
        int dot = oldBase.lastIndexOf('.');
        // dot > 0 keeps a name that starts with its only dot, such as .xhtml, whole; header.xhtml
        // gives header as the dialog's default value.
        if (dot > 0) oldBase = oldBase.substring(0, dot); // 기본값은 확장자 제외

        // 입력 다이얼로그
        final String oldBaseFinal = oldBase;
        IFolder textFolderFinal = textFolder;
        InputDialog dlg = new InputDialog(
                shell,
                "Text 파일명 변경",
                "새 파일명을 입력하세요 (확장자 제외)",
                oldBaseFinal,
                new IInputValidator() {
                    // Returns an error message to show, or null to accept; the dialog's OK button
                    // stays disabled while a message is returned.
                    @Override public String isValid(String newText) {
                        if (newText == null) return "파일명을 입력하세요.";
                        String base = newText.trim();
                        if (base.isEmpty()) return "파일명을 입력하세요.";
                        if (base.length() > 120) return "파일명이 너무 깁니다.";
                        // Rejects a backslash, slash, colon, asterisk, question mark, double
                        // quote, less-than, greater-than or vertical bar anywhere in the name.
                        if (base.matches(".*[\\\\/:*?\"<>|].*"))
                            return "파일명에 사용할 수 없는 문자가 포함되어 있습니다.";

                        // 확장자 붙은 채로 넣는 실수 방지
                        if (base.toLowerCase().endsWith(".xhtml"))
                            return "확장자(.xhtml)는 제외하고 입력하세요.";

                        // The comparison ignores case, so changing only letter case, such as
                        // Header for header, is refused.
                        if (base.equalsIgnoreCase(oldBaseFinal))
                            return "기존과 다른 이름을 입력하세요.";

                        // The target is looked up in the same folder, so a clash with any existing
                        // sibling xhtml keeps OK disabled.
                        IFile target = textFolderFinal.getFile(base + ".xhtml");
                        if (target.exists()) return "이미 존재하는 파일명입니다.";

                        return null;
                    }
                }
        );

        if (dlg.open() != Window.OK) return;

        // Trimmed the same way the validator trimmed it, so the name used here is the one that
        // passed validation.
        String newBase = dlg.getValue().trim();
        String newName = newBase + ".xhtml";

        try {
            renameTextXhtml(oldFile.getProject(), oldFile, newBase);

            MessageDialog.openInformation(shell, "파일명 변경", oldName + " → " + newName);

        } catch (CoreException e) {
            MessageDialog.openError(shell, "파일명 변경 실패", e.getMessage());
        } catch (Exception e) {
            MessageDialog.openError(shell, "파일명 변경 실패", e.toString());
        }
    }

    /** Text 폴더의 xhtml 파일명을 newBase.xhtml 로 바꾸고 content.opf / nav.xhtml / toc.ncx 의 참조를 따라 바꾼다. */
    public static void renameTextXhtml(IProject oldProject, IFile oldFile, String newBase) throws Exception {
        IFolder textFolder = (IFolder) oldFile.getParent();
        String newName = newBase + ".xhtml";
        IFile newFile = textFolder.getFile(newName);

        // hrefOld는 OPF/NAV/NCX에서 실제 등장하는 상대 경로가 곧 이 형태(Text/xxx.xhtml)라고 가정
        String oldHref = textFolder.getName() + "/" + oldFile.getName(); // Text/xxx.xhtml
        String newHref = textFolder.getName() + "/" + newName;           // Text/yyy.xhtml

            // 1) Text 파일 이동/리네임
            oldFile.move(newFile.getFullPath(), true, null);

            // 2) content.opf / nav.xhtml / toc.ncx 참조 갱신
            IProject project = newFile.getProject();

            // content.opf
            IFile opf = findContentOpf(project);
            // The OPF goes through the stricter updateHrefOnly, so only an href attribute whose
            // whole quoted value equals oldHref changes; a value with a fragment appended is left
            // alone.
            if (opf != null && opf.exists()) {
                updateHrefOnly(opf, oldHref, newHref);
            }

            // nav.xhtml
            IFile nav = findNavXhtml(project);
            if (nav != null && nav.exists()) {
                replaceRefs(nav, oldHref, newHref);
                // A nav in the Text folder itself refers to siblings by bare file name, so a
                // second pass turns href="header.xhtml into href="intro.xhtml, and any #fragment
                // that follows is kept.
                if (textFolder.equals(nav.getParent())) { // 같은 폴더의 nav 는 파일명만 쓸 수 있다
                    replaceRefs(nav, "href=\"" + oldFile.getName(), "href=\"" + newName);
                }
            }

            // toc.ncx (있으면)
            IFile ncx = findTocNcx(project);
            if (ncx != null && ncx.exists()) {
                // toc.ncx is optional; when none of its candidate paths exists, this step is
                // skipped.
                replaceRefs(ncx, oldHref, newHref);
            }

            // 3) 프로젝트 갱신
            project.refreshLocal(IResource.DEPTH_INFINITE, null);
    }

    // -------- helpers --------

    private static IFile findContentOpf(IProject project) {
        // Each finder tries its fixed project-relative paths in order and returns the first that
        // exists, or null when none does.
        IFile f1 = project.getFile("OEBPS/content.opf");
        if (f1.exists()) return f1;

        IFile f2 = project.getFile("content.opf");
        if (f2.exists()) return f2;

        return null;
    }

    private static IFile findNavXhtml(IProject project) {
        IFile f1 = project.getFile("OEBPS/Text/nav.xhtml");
        if (f1.exists()) return f1;

        IFile f2 = project.getFile("OEBPS/nav.xhtml");
        if (f2.exists()) return f2;

        IFile f3 = project.getFile("nav.xhtml");
        if (f3.exists()) return f3;

        return null;
    }

    private static IFile findTocNcx(IProject project) {
        IFile f1 = project.getFile("OEBPS/toc.ncx");
        if (f1.exists()) return f1;

        IFile f2 = project.getFile("toc.ncx");
        if (f2.exists()) return f2;

        return null;
    }

    private static void replaceRefs(IFile file, String oldHref, String newHref) throws Exception {
        String src = new String(file.getContents(true).readAllBytes(), StandardCharsets.UTF_8);

        // 전체 문자열에서 oldHref를 newHref로 치환
        // (href="old" / src="old" / anchor 포함 모두 커버)
        String out = src.replace(oldHref, newHref);

        // Reads and writes as UTF-8. It writes only when the plain substring replacement changed
        // something, so unaffected files are not touched. setContents is called with force and
        // keep-history both set to true.
        if (!out.equals(src)) {
            file.setContents(new ByteArrayInputStream(out.getBytes(StandardCharsets.UTF_8)),
                             true, true, null);
        }
    }

    private static void updateHrefOnly(IFile opf, String oldHref, String newHref) throws Exception {
        String src = new String(opf.getContents(true).readAllBytes(), StandardCharsets.UTF_8);

        String out = src
                .replace("href=\"" + oldHref + "\"", "href=\"" + newHref + "\"")
                .replace("href='" + oldHref + "'", "href='" + newHref + "'");

        if (!out.equals(src)) {
            opf.setContents(new ByteArrayInputStream(out.getBytes(StandardCharsets.UTF_8)),
                            true, true, null);
        }
    }
}
