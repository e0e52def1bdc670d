/*
 * Gathers spine rows from the files in the project's OEBPS/Text folder, links them to manifest ids
 * from content.opf, sorts them and opens the OPF spine edit part with an editor on the OPF file.
 * Collection runs in a progress dialog on a worker thread and returns through a one-element array.
 * A missing folder or a failed collection ends the command early. A failure while linking ids is
 * only printed, so the rows are still sorted, stored in the application context and shown.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.io.File;
import java.util.List;
import java.util.Map;

import kr.co.galnetra.epub.managers.EpubPartManager;
import kr.co.galnetra.epub.policy.TextOrderPolicy;
import kr.co.galnetra.epub.solution.opf.OpfCollectUtil;
import kr.co.galnetra.epub.solution.opf.SpineManifestMapper;
import kr.co.galnetra.epub.solution.opf.SpineRow;
import kr.co.galnetra.epub.solution.parts.GomsLogPart;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;

public class OpfSpineEditHandler {

	@Execute
    public void execute(Shell shell, IEclipseContext context, MApplication application) {
        // 1. Collect the files of the Text folder
        File textDir = getCurrentEpubTextDir();
        if (textDir == null || !textDir.isDirectory()) {
            System.err.println("EPUB Text 폴더를 찾을 수 없습니다.");
            return;
        }

        // A lambda cannot assign a local variable, so the list comes back through this array,
        // which stays null when collection throws.
        List[] holder = new List[1];
        try {
            ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
            // fork=true keeps the folder scan off the UI thread, and cancelable=false allows no
            // cancelling. run returns only after the runnable ends, so holder[0] can be read
            // safely right after.
            dialog.run(true, false, (IProgressMonitor monitor) -> {
                monitor.beginTask("Text폴더 파일 목록 수집 중...", 100);
                try {
                	List<SpineRow> collected = OpfCollectUtil.collectFromDirectory(textDir);
                    holder[0] = collected;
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

        List<SpineRow> rows = holder[0];
        if (rows == null) {
            System.err.println("수집 중 오류 발생");
            return;
        }
        File opfFile = getCurrentOpfFile();

        // Reads the manifest's href-to-id map from content.opf and fills each row's idref from it,
        // passing the SKIP policy for hrefs the map lacks. If reading or filling throws, the error
        // is printed and the rows keep whatever state they reached.
        try {
			Map<String, String> hrefToId = OpfCollectUtil.buildHrefToIdMap(opfFile);
			SpineManifestMapper.fillIdref(rows, hrefToId, SpineManifestMapper.MissingPolicy.SKIP);
		} catch (Exception e) {
			e.printStackTrace();
		}
        rows.sort(TextOrderPolicy.spineRowComparator());
        // The rows and the Text folder go into the application context under spineRowsForEdit and
        // epubTextDir, which makes them visible to every context below the application.
        IEclipseContext appCtx = application.getContext();
        appCtx.set("spineRowsForEdit", rows);
        appCtx.set("epubTextDir", textDir);
        GomsLogPart.log("Text rows size : "+rows.size());
        GomsLogPart.log("Text Dir : " + textDir);
        openSpineEditPart(application, context, opfFile);
    }
	private File getCurrentEpubTextDir() {
	    String textPath = EpubBuildUtil.getProjectOEBPSSubFolder("Text");
	    return new File(textPath);
	}
	private File getCurrentOpfFile() {
	    String contentOpfPath = EpubBuildUtil.getProjectOEBPSContentOpfFile();
	    return new File(contentOpfPath);
	}

    /**
     * Adds, through EpubPartManager, a preview part for the OpfSpineEditPart contribution and
     * title, then an editor view on the OPF file's absolute path. Both receive an empty message.
     */
    private void openSpineEditPart(MApplication app, IEclipseContext context, File opfFile) {
        EPartService partService = (EPartService) context.get(EPartService.class);
        EModelService modelService = (EModelService) context.get(EModelService.class);

        String targetContributionURI = "OpfSpineEditPart";
        String title = "OPF Spine 확인";
        String message = "";
        EpubPartManager.getInstance().addPreviewPart(app, partService, modelService, targetContributionURI, title, message);
        
        EpubPartManager.getInstance().addEditorViewPart(app, partService, modelService, opfFile.getAbsolutePath(), message);
    }
}
