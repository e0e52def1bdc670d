package kr.co.galnetra.epub.solution.wcag.report;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Static helpers that find EPUB content in a workspace project. None of them touch the UI.
 */
public class EpubResolver {

    /** 프로젝트에서 content.opf 1개 찾기 (코어 IFile까지만) */
    public static IFile findContentOpf(IProject project) throws CoreException {
        // A one-element array lets the lambda store its result. It stays null when nothing
        // matches.
        IFile[] found = new IFile[1];
        // Returning false only skips this file's members, so the walk goes on. A later content.opf
        // overwrites found[0], so the last match wins.
        project.accept(res -> {
            if (res instanceof IFile f) {
                if ("opf".equalsIgnoreCase(f.getFileExtension())
                        && "content.opf".equalsIgnoreCase(f.getName())) {
                    found[0] = f;
                    return false;
                }
            }
            return true;
        });
        return found[0];
    }

    /** Text 폴더에서 xhtml/html 파일 리스트 수집 (UI-free) */
    public static List<IFile> collectXhtmlFiles(IFolder textFolder) throws CoreException {
        List<IFile> out = new ArrayList<>();
        // The walk recurses into subfolders. Extensions match case-insensitively, and files
        // without an extension are skipped.
        textFolder.accept(res -> {
            if (res instanceof IFile f) {
                String ext = f.getFileExtension();
                if (ext != null && (ext.equalsIgnoreCase("xhtml") || ext.equalsIgnoreCase("html"))) {
                    out.add(f);
                }
            }
            return true;
        });
        return out;
    }

    /** OEBPS/Text 폴더를 찾고, 없으면 프로젝트 바로 아래 Text 폴더를 찾음 (둘 다 없으면 null) */
    public static IFolder findTextFolder(IProject project) {
        // 가장 흔한 케이스: OEBPS/Text
        IFolder f = project.getFolder("OEBPS").getFolder("Text");
        if (f.exists()) return f;

        // 다른 케이스: Text
        f = project.getFolder("Text");
        if (f.exists()) return f;

        // Callers must handle null when neither folder exists.
        return null;
    }
}
