/*
 * Loads meta rows from the project's content.opf on a worker thread behind a progress dialog. It
 * stores the rows and the file under the same keys in both the handler context and the application
 * context, then opens a meta edit part and an editor on content.opf. The rows come back from the
 * worker through a one-slot array; a null slot means loading threw, and the command ends with a
 * console message.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.io.File;
import java.util.List;

import kr.co.galnetra.epub.managers.EpubPartManager;
import kr.co.galnetra.epub.solution.accessibility.AccessibilityMetaUtil;
import kr.co.galnetra.epub.solution.accessibility.MetaRow;
import kr.co.galnetra.epub.solution.parts.GomsLogPart;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;

public class AccessibilityMetaHandler {

	@Execute
	public void execute(Shell shell, IEclipseContext context, MApplication application) {
		File opfFile = getCurrentContentOpfFile();
		// isFile rejects both a missing path and a directory, so the command stops before any
		// dialog is shown.
		if (opfFile == null || !opfFile.isFile()) {
			System.err.println("content.opf 를 찾을 수 없습니다.");
			return;
		}

		// Lambda-captured locals must be effectively final, hence the array slot for the worker's
		// result.
		List<MetaRow>[] holder = new List[1];
		try {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
			dialog.run(true, false, monitor -> {
				monitor.beginTask("테이블 접근성 정보 수집 중...", 100);
				try {
					List<MetaRow> list = AccessibilityMetaUtil.loadFromOpf(opfFile);
					holder[0] = list;
				} catch (Exception e) {
					// Swallowed so a load failure becomes a null holder, which is checked below.
					e.printStackTrace();
				} finally {
					monitor.done();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		List<MetaRow> rows = holder[0];
		if (rows == null) {
			System.err.println("수집 중 오류 발생");
			return;
		}

		// 핸들러 컨텍스트에 저장
		context.set("MetaRowsForEdit", rows); // List<MetaRow> 형태로 저장
		context.set("opfFile", opfFile); // 편집을 위해 파일도 전달

		// ✅ App 전체 컨텍스트에 공유값 저장
		IEclipseContext appCtx = application.getContext();
		appCtx.set("MetaRowsForEdit", rows); // List<MetaRow> 형태로 저장
		appCtx.set("opfFile", opfFile); // File 형태로 저장

		// 로그 (선택)
		GomsLogPart.log("Meta rows size : " + rows.size());
		GomsLogPart.log("opfFile : " + opfFile.getAbsolutePath());

		// 편집 파트 열기
		openMetaAccessibilityEditPart(application, context, opfFile);
	}

	private File getCurrentContentOpfFile() {
		String contentOpfPath = EpubBuildUtil.getProjectOEBPSContentOpfFile();
		return new File(contentOpfPath);
	}

	/**
	 * Opens the edit part and then the content.opf editor; execute has already checked that
	 * opfFile is a file.
	 */
	private void openMetaAccessibilityEditPart(MApplication app, IEclipseContext context, File opfFile) {
		EPartService partService = (EPartService) context.get(EPartService.class);
		EModelService modelService = (EModelService) context.get(EModelService.class);

		String targetContributionURI = "AccessibilityMetaEditPart";
		String title = "접근성 Meta 태그 확인";
		String message = "";

		// 접근성 검증 파트 열기
		EpubPartManager.getInstance().addPreviewPart(app, partService, modelService, targetContributionURI, title, message);

		// content.opf 파일 열기
		EpubPartManager.getInstance().addEditorViewPart(app, partService, modelService, opfFile.getAbsolutePath(), message);
	}
}
