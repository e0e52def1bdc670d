/*
 * Checks heading tags in the project's Text folder on a worker thread behind a progress dialog,
 * stores the issue list in the application context under "headingIssues" and opens the result
 * part. A failure at any step ends the command with a console message only, and no part is opened.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.io.File;
import java.util.List;

import kr.co.galnetra.epub.managers.EpubPartManager;
import kr.co.galnetra.epub.solution.accessibility.AccessibilityHeadingChecker;
import kr.co.galnetra.epub.solution.accessibility.HeadingIssue;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;

public class AccessibilityHeadingCheckHandler {
	@Execute
	public void execute(Shell shell, IEclipseContext context) {

		File textDir = getCurrentEpubTextDir();
		if (textDir == null || !textDir.isDirectory()) {
			System.err.println("EPUB Text 폴더를 찾지 못했습니다.");
			return;
		}

		List<HeadingIssue>[] resultHolder = new List[1];

		try {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
			// Runs off the UI thread with no Cancel button; errors inside are caught, so a failed
			// check shows up only as a null slot.
			dialog.run(true, false, monitor -> {
				monitor.beginTask("H 태그 접근성 검사 중...", 100);
				try {
					List<HeadingIssue> issues = AccessibilityHeadingChecker.checkDirectory(textDir);
					resultHolder[0] = issues;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					monitor.done();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			return; // 아래 로직에서 resultHolder가 null일 수 있으므로 바로 종료
		}

		List<HeadingIssue> issues = resultHolder[0];
		// Null means the check threw; an empty list is still stored and the part still opens.
		if (issues == null) {
			System.err.println("검사 중 오류가 발생했습니다.");
			return;
		}

		// 결과를 App 전체 컨텍스트에 저장 (결과 파트가 읽는다)
		context.get(MApplication.class).getContext().set("headingIssues", issues);
		
		// 결과 파트 열기
		openHeadingResultPart(context);
	}

	private File getCurrentEpubTextDir() {
		String textPath = EpubBuildUtil.getProjectOEBPSSubFolder("Text");
		return new File(textPath);
	}

	/**
	 * Looks up the application and the part and model services from the handler's context rather
	 * than taking them as injected parameters.
	 */
	private void openHeadingResultPart(IEclipseContext context) {
		MApplication app = (MApplication) context.get(MApplication.class);
		EPartService partService = (EPartService) context.get(EPartService.class);
		EModelService modelService = (EModelService) context.get(EModelService.class);

		// 정확한 partId
		String targetContributionURI = "AccessibilityHeadingCheckResultPart";
		String title = "접근성 검사 결과(H 태그)";
		String message = "";

		EpubPartManager.getInstance().addPreviewPart(app, partService, modelService, targetContributionURI, title, message);
	}
}
