/*
 * Collects table accessibility rows from the current EPUB's OEBPS Text folder under a progress
 * dialog. It then publishes the rows and the folder to both the handler context and the
 * application context, under the keys "TableRowsForEdit" and "epubTextDir". After that it opens
 * the AccessibilityTableEditPart preview and, when the LOT file exists, an editor on that file;
 * otherwise it posts a warning dialog. The context values are set before the part is opened, so
 * the part can find them when it is created.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.io.File;
import java.util.List;

import kr.co.galnetra.epub.managers.EpubPartManager;
import kr.co.galnetra.epub.solution.accessibility.ObjectCollectUtil;
import kr.co.galnetra.epub.solution.accessibility.TableRow;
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

public class AccessibilityTableHandler {

	@Execute
	public void execute(Shell shell, IEclipseContext context, MApplication application) {
		
		File textDir = getCurrentEpubTextDir();
		if (textDir == null || !textDir.isDirectory()) {
		    System.err.println("EPUB Text 폴더를 찾을 수 없습니다.");
		    return;
		}
		
		// A single-slot array lets the lambda pass its result out, since a lambda cannot assign an
		// enclosing local; the slot stays null if collection throws.
		final List<TableRow>[] holder = new List[1];
		try {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
			// Runs forked in a worker thread with no cancel button. Exceptions from collection are
			// printed inside the lambda instead of propagating, so a failure shows up only as a
			// null holder below.
			dialog.run(true, false, monitor -> {
				monitor.beginTask("테이블 접근성 정보 수집 중...", 100);
				try {
					List<TableRow> collected = ObjectCollectUtil.collectTableFromDirectory(textDir);
					holder[0] = collected;
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					monitor.done();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		List<TableRow> rows = holder[0];
		if (rows == null) {
			System.err.println("수집 중 오류 발생");
			return;
		}
		
		// 이후 AccessibilityTableEditPart에 rows와 textDir 전달
		context.set("TableRowsForEdit", rows);
		context.set("epubTextDir", textDir);
		
		// The same two values also go into the application context, so any context below it can
		// look them up, not only this handler's context.
		IEclipseContext appCtx = application.getContext();
		appCtx.set("TableRowsForEdit", rows);
		appCtx.set("epubTextDir", textDir);
		
		GomsLogPart.log("Table rows size : " + rows.size());
		GomsLogPart.log("Text Dir : " + textDir);
		
		File lotFile = getCurrentLotFile();
		
		openTableAccessibilityEditPart(application, context, lotFile);
	}
	
	private File getCurrentEpubTextDir() {
		String textPath = EpubBuildUtil.getProjectOEBPSSubFolder("Text");
		return new File(textPath);
	}
	
	private File getCurrentLotFile() { 
		String contentLotPath = EpubBuildUtil.getProjectOEBPSLotFile();
		return new File(contentLotPath);
	}
	
    private void openTableAccessibilityEditPart(MApplication app, IEclipseContext context, File lotFile) {
        
    	EPartService partService = (EPartService) context.get(EPartService.class);
        EModelService modelService = (EModelService) context.get(EModelService.class);
        
        String targetContributionURI = "AccessibilityTableEditPart";
        String title = "접근성 테이블 태그 확인";
        String message = "";
    	
        EpubPartManager manager = EpubPartManager.getInstance();
        manager.addPreviewPart(app, partService, modelService, targetContributionURI, title, message);
        
    	GomsLogPart.log("lotFile Dir : " + lotFile);
    	
    	// Only an existing LOT file gets an editor; a missing one produces a warning posted with
    	// asyncExec onto the UI thread.
    	if(lotFile != null && lotFile.exists()) {
            manager = EpubPartManager.getInstance();
            manager.addEditorViewPart(app, partService, modelService, lotFile.getAbsolutePath(), message);
    	} else {
            Display.getDefault().asyncExec(() -> {
                Shell shell = Display.getDefault().getActiveShell();
                MessageDialog.openWarning(shell, "LOT 파일 없음", 
                    "LOT 파일이 존재하지 않습니다.\n\n표 목록(LOT)이 생성되지 않았거나\n아직 EPUB에 포함되지 않았습니다.");
            });
    	}
    }

}
