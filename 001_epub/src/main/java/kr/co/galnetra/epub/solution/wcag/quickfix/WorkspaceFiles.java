/*
 * Reads and writes workspace files as UTF-8 through the Eclipse resource API. It also makes a
 * one-time .bak copy, and apply calls that copy before any edit.
 */
package kr.co.galnetra.epub.solution.wcag.quickfix;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class WorkspaceFiles {

	/**
	 * Decodes the whole file as UTF-8, whatever charset the file declares.
	 */
	public static String readUtf8(IFile file) throws Exception {
		try (InputStream in = file.getContents()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static void writeUtf8(IFile file, String content, IProgressMonitor monitor) throws Exception {
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		// Existing files are overwritten with FORCE and local history kept. Missing files are
		// created; create needs the parent folder to exist.
		if (file.exists()) {
			file.setContents(in, IResource.FORCE | IResource.KEEP_HISTORY, monitor);
		} else {
			file.create(in, IResource.FORCE, monitor);
		}
		// The refresh syncs the workspace's state of this one resource with disk.
		file.refreshLocal(IResource.DEPTH_ZERO, monitor);
	}

	/** 최초 1회만 .bak 생성 */
	public static void backupOnce(IFile file, IProgressMonitor monitor) throws Exception {
		// The .bak path adds an extension to the project-relative path, for example
		// "OEBPS/content.opf" becomes "OEBPS/content.opf.bak". Because an existing .bak is never
		// overwritten, repeated fixes keep the earliest content.
		IPath rel = file.getProjectRelativePath();
		IFile bak = file.getProject().getFile(rel.addFileExtension("bak"));
		if (!bak.exists()) {
			writeUtf8(bak, readUtf8(file), monitor);
		}
	}
}
