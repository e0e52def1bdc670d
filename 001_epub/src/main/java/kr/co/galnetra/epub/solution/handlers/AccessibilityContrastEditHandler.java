/*
 * Runs a colour contrast scan over the project's Text folder on a worker thread behind a progress
 * dialog. It then puts the result rows, the folder and the count of failing rows into the
 * application context, and opens an analysis part plus an editor on the nav file. The scan result
 * leaves the worker through a one-slot array, and a null slot after the dialog means the scan
 * failed.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.io.File;
import java.util.List;

import kr.co.galnetra.epub.managers.EpubPartManager;
import kr.co.galnetra.epub.solution.accessibility.AccessibilityContrastService;
import kr.co.galnetra.epub.solution.accessibility.CssContrastResult;
import kr.co.galnetra.epub.solution.parts.GomsLogPart;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;

public class AccessibilityContrastEditHandler {

	@Execute
	public void execute(Shell shell, IEclipseContext eclipseContext, MApplication application) {
		File textDir = getCurrentEpubTextDir();
		// A path that does not exist, or that is a plain file, also fails isDirectory, so the
		// command stops with only a console message.
		if (textDir == null || !textDir.isDirectory()) {
			System.err.println("EPUB Text 폴더를 찾을 수 없습니다.");
			return;
		}

		// One-element array so the lambda can hand its list back, since captured locals must be
		// effectively final.
		List<CssContrastResult>[] holder = new List[1];

		try {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
			// fork=true runs the scan off the UI thread and cancelable=false hides Cancel; run
			// returns only after the worker ends.
			dialog.run(true, false, monitor -> {
				monitor.beginTask("접근성 색상 대비 분석 중...", IProgressMonitor.UNKNOWN);
				try {
					List<CssContrastResult> list = AccessibilityContrastService.scanTextFolderWithContrast(textDir);
					holder[0] = list;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					monitor.done();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// Falls back to a fixed text when the exception carries no message.
			MessageDialog.openError(shell, "접근성 색상 확인",
					e.getMessage() == null ? "분석 중 오류가 발생했습니다." : e.getMessage());
			return;
		}

		List<CssContrastResult> rows = holder[0];
		if (rows == null) {
			MessageDialog.openError(shell, "접근성 색상 확인", "접근성 색상 대비 분석 중 오류가 발생했습니다.");
			return;
		}

		// 실패 건수 집계
		long failCount = rows.stream().filter(r -> !r.isPass()).count();

		// ✅ App 전체 컨텍스트에 공유값 저장 → 에디터/다른 Part에서 사용 가능
		IEclipseContext appCtx = application.getContext();
		// With 5 rows of which 2 do not pass, failCount is 2, stored boxed as a Long. These keys
		// are set before the parts open, so any part that reads them on creation sees this run.
		appCtx.set("accessibilityContrastRows", rows); // List<CssContrastResult>
		appCtx.set("accessibilityTextDir", textDir); // File
		appCtx.set("accessibilityFailCount", failCount); // Long

		// 로그(선택)
		GomsLogPart.log("Accessibility contrast rows size : " + rows.size());
		GomsLogPart.log("Accessibility fail count : " + failCount);
		GomsLogPart.log("Accessibility Text Dir : " + textDir.getAbsolutePath());

		File navFile = getCurrentNavFile(); // 기존 유틸 재사용
		openContrastEditPart(application, eclipseContext, navFile);
	}

	// ---- 유틸 ----

	private File getCurrentEpubTextDir() {
		String textPath = EpubBuildUtil.getProjectOEBPSSubFolder("Text");
		return new File(textPath);
	}

	private File getCurrentNavFile() {
		String contentNavPath = EpubBuildUtil.getProjectOEBPSNavFile(); // 프로젝트의 nav 파일 경로 유틸
		return new File(contentNavPath);
	}

	private void openContrastEditPart(MApplication electronApp, IEclipseContext context, File navFile) {
		EPartService partService = (EPartService) context.get(EPartService.class);
		EModelService modelService = (EModelService) context.get(EModelService.class);
		String targetContributionURI = "AccessibilityContrastAnalysisPart";
		String title = "접근성 색상 확인";
		String message = "";
		EpubPartManager.getInstance().addPreviewPart(electronApp, partService, modelService, targetContributionURI, title, message);
		EpubPartManager.getInstance().addEditorViewPart(electronApp, partService, modelService, navFile.getAbsolutePath(), message);
	}
}
