/*
 * Rewrites the JPEG media-type declarations in the project's content.opf from image/jpg to
 * image/jpeg. It uses plain text replacement, not XML parsing.
 */
package kr.co.galnetra.epub.solution.wcag.quickfix;

import kr.co.galnetra.epub.solution.wcag.model.WcagIssue;
import kr.co.galnetra.epub.solution.wcag.report.EpubResolver;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

public class FixOpfImageJpgToJpeg implements IQuickFix {
	@Override
	public String getLabel() {
		return "OPF media-type: image/jpg → image/jpeg";
	}

	/**
	 * Requires a summary containing "image/jpg" and a file path ending in content.opf in any case.
	 */
	@Override
	public boolean isApplicable(WcagIssue issue) {
		// 키워드: content.opf에서 image/jpg 사용됨
		if (issue == null)
			return false;
		if (issue.summary != null && issue.summary.contains("image/jpg")) {
			// 파일이 content.opf인지 확인
			if (issue.file != null && issue.file.toLowerCase().endsWith("content.opf")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void apply(IProject project, WcagIssue issue, QuickFixContext ctx, IProgressMonitor monitor)
			throws Exception {
		// content.opf 파일 찾기
		IFile opfFile = EpubResolver.findContentOpf(project);
		if (opfFile == null)
			throw new IllegalStateException("content.opf를 찾지 못했습니다.");
		WorkspaceFiles.backupOnce(opfFile, monitor);

		String xml = WorkspaceFiles.readUtf8(opfFile);
		// Only exact media-type="image/jpg" with single or double quotes is replaced, so spaced or
		// differently cased forms stay as they are. The file is rewritten even when nothing
		// matched.
		String out = xml.replace("media-type=\"image/jpg\"", "media-type=\"image/jpeg\"").replace(
				"media-type='image/jpg'",
				"media-type='image/jpeg'");
		WorkspaceFiles.writeUtf8(opfFile, out, monitor);
	}
}
