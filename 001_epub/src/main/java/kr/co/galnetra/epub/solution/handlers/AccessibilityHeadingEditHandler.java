/*
 * Collects heading rows from the project's Text folder on a worker thread behind a progress
 * dialog. It then shares the rows and the folder through the application context and opens a
 * heading edit part together with an editor on the nav file. The rows come back from the worker
 * through a one-slot array; if that slot is still null afterwards, collection failed and the
 * command ends with a console message.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.io.File;
import java.util.List;

import kr.co.galnetra.epub.managers.EpubPartManager;
import kr.co.galnetra.epub.solution.accessibility.HeadingCollectUtil;
import kr.co.galnetra.epub.solution.accessibility.HeadingRow;
import kr.co.galnetra.epub.solution.parts.GomsLogPart;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;

public class AccessibilityHeadingEditHandler {

	@Execute
	public void execute(Shell shell, IEclipseContext eclipseContext, MApplication application) {
		File textDir = getCurrentEpubTextDir();
		if (textDir == null || !textDir.isDirectory()) {
			System.err.println("EPUB Text 폴더를 찾을 수 없습니다.");
			return;
		}

		// The array wrapper lets the lambda write its result despite the rule that captured locals
		// be effectively final.
		List<HeadingRow>[] holder = new List[1];
		try {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
			dialog.run(true, false, monitor -> {
				monitor.beginTask("제목/Heading 목록 수집 중...", 100);
				try {
					List<HeadingRow> list = HeadingCollectUtil.collectFromDirectory(textDir);
					holder[0] = list;
				} catch (Exception e) {
					// Caught inside the worker, so failures show up as a null holder rather than
					// as an exception from run.
					e.printStackTrace();
				} finally {
					monitor.done();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		List<HeadingRow> rows = holder[0];
		if (rows == null) {
			System.err.println("수집 중 오류 발생");
			return;
		}

		// ✅ App 전체 컨텍스트에 공유값 저장
		IEclipseContext appCtx = application.getContext();
		// Set before the parts open, so a part reading these keys on creation sees this run's
		// rows. "epubTextDir" is also written by the image command, and whichever runs last
		// replaces the value.
		appCtx.set("headingRowsForEdit", rows); // List<HeadingRow> 형태로 저장
		appCtx.set("epubTextDir", textDir); // File 형태로 저장

		// 로그 (선택)
		GomsLogPart.log("Text rows size : " + rows.size());
		GomsLogPart.log("Text Dir : " + textDir);

		File navFile = getCurrentNavFile(); // nav 파일 경로 얻기
		openHeadingEditPart(application, eclipseContext, navFile);
	}

	private File getCurrentEpubTextDir() {
		String textPath = EpubBuildUtil.getProjectOEBPSSubFolder("Text");
		return new File(textPath);
	}

	private File getCurrentNavFile() {
		String contentNavPath = EpubBuildUtil.getProjectOEBPSNavFile(); // 프로젝트의 nav 파일 경로 유틸
		return new File(contentNavPath);
	}

	/**
	 * Opens the edit part first and then the nav file editor, both through the shared part manager
	 * singleton.
	 */
	private void openHeadingEditPart(MApplication electronApp, IEclipseContext context, File navFile) {
		EPartService partService = (EPartService) context.get(EPartService.class);
		EModelService modelService = (EModelService) context.get(EModelService.class);
		String targetContributionURI = "AccessibilityHeadingEditPart";
		String title = "접근성 H 태그 확인";
		String message = "";
		EpubPartManager.getInstance().addPreviewPart(electronApp, partService, modelService, targetContributionURI, title, message);
		EpubPartManager.getInstance().addEditorViewPart(electronApp, partService, modelService, navFile.getAbsolutePath(), message);
	}
}
