/*
 * Asks the shared EpubPartManager instance to add an AI HTML viewer part, passing the injected
 * application, part and model services, the name AiHtmlChatViewPart and fixed Korean title and
 * content strings.
 */
package kr.co.galnetra.epub.solution.handlers;

import jakarta.inject.Inject;

import kr.co.galnetra.epub.managers.EpubPartManager;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.widgets.Shell;

public class OpenAiViewerHandler {
    /**
     * Marked optional so injection still succeeds without an MApplication in the context; the
     * field is then null and is passed on unchanged.
     */
    @Inject @Optional
    private MApplication application;

    @Inject
    private EPartService partService;

    @Inject
    private EModelService modelService;

    @Execute
    public void execute(Shell shell) {
        String targetContributionURI = "AiHtmlChatViewPart";

        EpubPartManager.getInstance().addAiHtmlViewerPart(application, partService, modelService, targetContributionURI, "타이틀", "내용");
    }
}
