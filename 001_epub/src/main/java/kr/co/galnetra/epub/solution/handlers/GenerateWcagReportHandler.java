/*
 * Runs a WCAG accessibility check on the current project and shows the issues found in a result
 * view. If EpubBuildUtil returns no project, it warns and stops. Otherwise it runs
 * WcagReportService, opens the result view through WcagViewOpener and passes it the project and
 * the issue list. Any exception is printed and shown in an error dialog.
 */
package kr.co.galnetra.epub.solution.handlers;

import jakarta.inject.Named;

import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;
import kr.co.galnetra.epub.solution.utils.EpubDialogUtil;
import kr.co.galnetra.epub.solution.wcag.model.WcagReportData;
import kr.co.galnetra.epub.solution.wcag.service.WcagReportService;
import kr.co.galnetra.epub.solution.wcag.ui.WcagResultViewPart;
import kr.co.galnetra.epub.solution.wcag.ui.WcagViewOpener;

import org.eclipse.core.resources.IProject;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class GenerateWcagReportHandler {

    private static final String PLUGIN_ID = "kr.co.galnetra.epub.solution"; // 플러그인 Symbolic Name
    private static final String FONT_REGULAR = "fonts/NanumBarunGothic.ttf";
    private static final String FONT_BOLD    = "fonts/NanumSquareB.ttf";

    @Execute
    public void execute(
            @Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
            @Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object selection,
            EPartService partService) {

        IProject project = EpubBuildUtil.getIProject();

        // 프로젝트 가져오지 못한 경우
        if (project == null) {
            MessageDialog.openWarning(shell, "WCAG 검사", "프로젝트를 선택한 상태에서 실행해주세요.");
            return;
        }

        try {
    		WcagReportData data = WcagReportService.run(project);
    		// 1) 결과 뷰를 엽니다.
    		WcagResultViewPart view = WcagViewOpener.openResultView(partService);
    		// 2) 결과를 전달합니다.
    		view.setResult(project, data.issues);
    		
        }catch (Exception ex) {
            ex.printStackTrace();
            // Falls back to toString when the message is null, so the dialog still shows at least
            // the exception type.
            EpubDialogUtil.showErrorMessageDailog("WCAG 검사 오류",ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }
        
    }

}
