/*
 * Runs a quote analysis over the current EPUB's Text folder and shows the outcome in a dedicated
 * part. execute resolves the folder and runs QuoteAnalyzeService inside a progress dialog on a
 * worker thread. It then stores the resulting issue list, the folder and the count in the
 * application context. After that it opens the result part and, when the nav file exists, an
 * editor for it. A missing folder or a failed analysis ends with an error dialog, and nothing is
 * stored or opened.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.io.File;
import java.util.List;

import kr.co.galnetra.epub.managers.EpubPartManager;
import kr.co.galnetra.epub.solution.parts.GomsLogPart;
import kr.co.galnetra.epub.solution.quote.QuoteAnalyzeService;
import kr.co.galnetra.epub.solution.quote.QuoteIssue;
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

public class QuoteEditHandler {
	@Execute
	public void execute(Shell shell, IEclipseContext context, MApplication application) {

		File textDir = getCurrentEpubTextDir();
		if (textDir == null || !textDir.isDirectory()) {
			MessageDialog.openError(shell, "따옴표 확인", "EPUB Text 폴더를 찾을 수 없습니다.");
			return;
		}

		final File finalTextDir = textDir;
		// The lambda cannot assign a local variable, so the worker thread hands the list back
		// through this one-element array; it stays null if the analysis throws.
		final List<QuoteIssue>[] holder = new List[1];

		try {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
			// fork=true runs the analysis on a non-UI thread and cancelable=false offers no cancel
			// button; run returns only after the task has ended.
			dialog.run(true, false, monitor -> {
				monitor.beginTask("따옴표 분석 중...", IProgressMonitor.UNKNOWN);

				try {
					List<QuoteIssue> analyzed = QuoteAnalyzeService.analyzeTextFolder(finalTextDir);
					holder[0] = analyzed;
				} catch (Exception ex) {
					ex.printStackTrace();
					GomsLogPart.log("Quote analyze error : " + ex.getMessage());
				} finally {
					monitor.done();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openError(shell, "따옴표 확인",
					e.getMessage() == null ? "따옴표 분석 중 오류가 발생했습니다." : e.getMessage());
			return;
		}

		List<QuoteIssue> rows = holder[0];
		// Null here means the analysis threw inside the task, where the exception was only logged.
		if (rows == null) {
			MessageDialog.openError(shell, "따옴표 확인", "따옴표 분석 중 오류가 발생했습니다.");
			return;
		}

		long quoteCount = rows.size();

		IEclipseContext appCtx = application.getContext();
		// These go into the application-wide context, not the handler's own context, and they are
		// set before openQuoteEditPart runs; quoteCount is stored as a boxed Long.
		appCtx.set("quoteRows", rows);
		appCtx.set("quoteTextDir", finalTextDir);
		appCtx.set("quoteCount", quoteCount);

		GomsLogPart.log("Quote rows size : " + rows.size());
		GomsLogPart.log("Quote Text Dir : " + finalTextDir.getAbsolutePath());

		File navFile = getCurrentNavFile();

		openQuoteEditPart(application, context, navFile);

		GomsLogPart.log("따옴표 분석 완료 : " + quoteCount + "건");
	}

	private File getCurrentEpubTextDir() {
		String textPath = EpubBuildUtil.getProjectOEBPSSubFolder("Text");
		return new File(textPath);
	}

	private File getCurrentNavFile() {
		String contentNavPath = EpubBuildUtil.getProjectOEBPSNavFile();
		return new File(contentNavPath);
	}

	private void openQuoteEditPart(MApplication app, IEclipseContext context, File navFile) {
		EPartService partService = context.get(EPartService.class);
		EModelService modelService = context.get(EModelService.class);

		String targetContributionURI = "QuoteResultEditPart";
		String title = "따옴표 확인";
		String message = "";
		EpubPartManager.getInstance().addPreviewPart(app, partService, modelService, targetContributionURI, title,
				message);

		if (navFile != null && navFile.exists()) {
			EpubPartManager.getInstance().addEditorViewPart(app, partService, modelService, navFile.getAbsolutePath(),
					message);
		}
	}
}
