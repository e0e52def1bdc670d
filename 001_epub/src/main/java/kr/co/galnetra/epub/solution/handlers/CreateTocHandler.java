/*
 * Builds the navigation (table of contents) document from the project's content.opf. It passes the
 * OPF file, the OEBPS folder and the nav file path to NavBuilder, then shows a completion message
 * when NavBuilder reports completion. Failures are only printed to the console.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.io.File;

import kr.co.galnetra.epub.builds.NavBuilder;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class CreateTocHandler {
	@Execute
	public void execute(EPartService partService, Shell shell) {
		
		System.out.println("CreateTocHandler 실행");
		
		String contentOpf = EpubBuildUtil.getProjectOEBPSContentOpfFile();
		
		String base = EpubBuildUtil.getProjectOEBPSFolder();
		
		String navXhtml = EpubBuildUtil.getProjectOEBPSNavFile();

		File opfFile = new File(contentOpf);
		File baseDir = new File(base);
		File navFile = new File(navXhtml);
		
		try {
			NavBuilder.generateNavFromOpf(opfFile, baseDir, navFile, new NavBuilder.NavProcessingCallback() {
				
				@Override
				public void onComplite() {
					// asyncExec queues the dialog onto the UI thread, so it opens correctly
					// whichever thread calls onComplite.
					Display.getDefault().asyncExec(()->{
						MessageDialog.openInformation(shell, "목차생성" , "목차 생성 완료하였습니다");
					});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
				
	}
	
}
