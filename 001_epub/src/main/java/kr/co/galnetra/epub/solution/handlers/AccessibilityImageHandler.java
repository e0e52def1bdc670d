/*
 * Collects image rows from the project's Text folder on a worker thread behind a progress dialog
 * and stores the rows and the folder in both the handler context and the application context. It
 * then opens an image edit part and, when the LOI file exists, an editor on it. A missing LOI file
 * produces a warning dialog posted to the UI thread instead. A null result after the dialog means
 * collection threw, and the command stops with a console message.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.io.File;
import java.util.List;

import kr.co.galnetra.epub.managers.EpubPartManager;
import kr.co.galnetra.epub.solution.accessibility.ImageRow;
import kr.co.galnetra.epub.solution.accessibility.ObjectCollectUtil;
import kr.co.galnetra.epub.solution.parts.GomsLogPart;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class AccessibilityImageHandler {

	@Execute
	public void execute(Shell shell, IEclipseContext context, MApplication application) {
		File textDir = getCurrentEpubTextDir();
		if (textDir == null || !textDir.isDirectory()) {
			System.err.println("EPUB Text 폴더를 찾을 수 없습니다.");
			return;
		}

		List<ImageRow>[] holder = new List[1];
		try {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
			// Forked and not cancelable; exceptions are caught inside, so only a null holder
			// signals failure.
			dialog.run(true, false, monitor -> {
				monitor.beginTask("이미지 접근성 정보 수집 중...", 100);
				try {
					List<ImageRow> list = ObjectCollectUtil.collectImageFromDirectory(textDir);
					holder[0] = list;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					monitor.done();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		List<ImageRow> rows = holder[0];
		if (rows == null) {
			System.err.println("수집 중 오류 발생");
			return;
		}

		// 핸들러 컨텍스트에 저장
		context.set("imageRowsForEdit", rows);
		context.set("epubTextDir", textDir);

		// ✅ App 전체 컨텍스트에 공유값 저장
		IEclipseContext appCtx = application.getContext();
		appCtx.set("ImageRowsForEdit", rows); // List<ImageRow> 형태로 저장
		appCtx.set("epubTextDir", textDir); // File 형태로 저장

		// 로그 (선택)
		GomsLogPart.log("Image rows size : " + rows.size());
		GomsLogPart.log("Text Dir : " + textDir);

		File loiFile = getCurrentLoiFile(); // LOI 파일 경로 얻기
		openImageAccessibilityEditPart(application, context, loiFile);
	}

	// ---- 유틸 ----

	private File getCurrentEpubTextDir() {
		String textPath = EpubBuildUtil.getProjectOEBPSSubFolder("Text");
		return new File(textPath);
	}

	private File getCurrentLoiFile() {
		String contentLoiPath = EpubBuildUtil.getProjectOEBPSLoiFile();
		return new File(contentLoiPath);
	}

	/**
	 * The edit part opens in every case; the LOI editor opens only when the file exists, and
	 * otherwise a warning is shown.
	 */
	private void openImageAccessibilityEditPart(MApplication app, IEclipseContext context, File loiFile) {
		EPartService partService = (EPartService) context.get(EPartService.class);
		EModelService modelService = (EModelService) context.get(EModelService.class);

		String targetContributionURI = "AccessibilityImageEditPart";
		String title = "접근성 이미지 태그 확인";
		String message = "";

		// 1. 접근성 검증 파트 열기
		EpubPartManager.getInstance().addPreviewPart(app, partService, modelService, targetContributionURI, title, message);

		// 2. LOI 파일 열기 (파일이 존재할 때만)
		if (loiFile != null && loiFile.exists()) {
			EpubPartManager.getInstance().addEditorViewPart(app, partService, modelService, loiFile.getAbsolutePath(), message);
		} else {
			// LOI 파일이 없을 경우 경고 메시지
			Display.getDefault().asyncExec(() -> {
				// asyncExec queues the warning on the UI thread to run after the current event,
				// parented to whichever shell is active at that moment, which may be null.
				Shell shell = Display.getDefault().getActiveShell();
				MessageDialog.openWarning(shell, "LOI 파일 없음", "LOI 파일이 존재하지 않습니다.\n\n이미지 목록(LOI)이 생성되지 않았거나\n아직 EPUB에 포함되지 않았습니다.");
			});
		}
	}
}
