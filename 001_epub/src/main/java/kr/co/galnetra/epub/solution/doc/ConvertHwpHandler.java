/*
 * Lets the user pick an .hwp file, then converts it in a background Job into an .xhtml page in the
 * project's OEBPS/Text folder, with extracted images written to OEBPS/Images. The file dialog and
 * folder creation run in execute. The Job calls HwpToXhtmlFontUtil.convert, writes or replaces the
 * output file, refreshes the project and registers the page through ContentOpfManager. Conversion
 * errors become the Job's error status, while failures to update the manifest and spine are
 * swallowed.
 */
package kr.co.galnetra.epub.solution.doc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import kr.co.galnetra.epub.managers.ContentOpfManager;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class ConvertHwpHandler {

	public ConvertHwpHandler() {
	}

	@Execute
	public void execute(Shell parentShell, IEclipseContext parentContext) {
		FileDialog dialog = new FileDialog(parentShell, SWT.OPEN);
		dialog.setFilterExtensions(new String[] { "*.hwp" });
		dialog.setText("HWP 파일 선택");
		String selectedPath = dialog.open();
		// A cancelled dialog returns null, so nothing is created or scheduled.
		if (selectedPath == null)
			return;

		File hwpFile = new File(selectedPath);

		IProject iProject = EpubBuildUtil.getIProject();
		IFolder iTextFolder = EpubBuildUtil.getProjectIFolder("OEBPS/Text");
		IFolder iImagesFolder = EpubBuildUtil.getProjectIFolder("OEBPS/Images");

		// Folder creation errors are only printed; the job is still scheduled afterwards.
		try {
			ensureFolder(iTextFolder);
			ensureFolder(iImagesFolder);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		// This is only a handle used for its name, and no copy of the .hwp is placed in the Text
		// folder; "report.hwp" gives the base name of "report.xhtml".
		IFile hwp = iTextFolder.getFile(hwpFile.getName());
		Job job = Job.create("HWP → XHTML 변환", monitor -> {
			monitor.beginTask("변환 중...", IProgressMonitor.UNKNOWN);
			try {
				// 1) 출력 파일명 결정 (.xhtml)
				String base = hwp.getName().replaceFirst("\\.hwp$", "");
				// replaceFirst strips only a trailing lowercase ".hwp", so "A.HWP" would become
				// "A.HWP.xhtml".
				IFile outXhtml = iTextFolder.getFile(base + ".xhtml");

				// 2) 변환 수행 (이미지는 Images 폴더로 추출)
				Path hwpPath = Paths.get(selectedPath);                 // 입력: 파일 시스템 경로
				// Images are written straight to the Images folder's file-system location rather
				// than through the workspace API, so the refreshLocal below is what makes them
				// visible as workspace resources.
				java.nio.file.Path imageOut = iImagesFolder.getLocation().toFile().toPath();

				HwpToXhtmlFontUtil.Result result = HwpToXhtmlFontUtil.convert(hwpPath, imageOut);

				try (ByteArrayInputStream in = new ByteArrayInputStream(result.xhtml().getBytes(StandardCharsets.UTF_8))) {
					// An existing page is overwritten with force and keep-history set; otherwise
					// it is created.
					if (outXhtml.exists()) {
						outXhtml.setContents(in, true, true, monitor); // 교체
					} else {
						outXhtml.create(in, true, monitor);
					}
				}
				iProject.refreshLocal(IResource.DEPTH_INFINITE, monitor);
				
				// manifest/spine 갱신 실패는 무시
				try {
					ContentOpfManager.getInstance().updateMenifestAndSpine(outXhtml.getName());
				}catch (Throwable t) {
				}
			} catch (Exception ex) {
				// Any failure is wrapped in an ERROR status, which the Job framework reports as
				// the job's result.
				throw new CoreException(new Status(IStatus.ERROR, "epubtest03", ex.getMessage(), ex));
			} finally {
				monitor.done();
			}
		});
		job.schedule();
	}

	/**
	 * Creates only this folder, not its parents, so create throws if the parent folder is missing.
	 */
	private static void ensureFolder(IFolder f) throws CoreException {
		if (!f.exists()) {
			f.create(true, true, null);
		}
	}

}
