/*
 * Opens a single part with contribution id "AccessibilityNldPart" and an accessibility-check
 * title, with no scan and no shared context values set beforehand.
 */
package kr.co.galnetra.epub.solution.handlers;

import kr.co.galnetra.epub.managers.EpubPartManager;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.widgets.Shell;

public class AccessibilityNldHandler {
	
	@Execute
	public void execute(Shell shell, IEclipseContext context, MApplication application) {
		openMetaAccessibilityEditPart(application, context);
	}
	
	/**
	 * The services come from the handler context and are handed to the part manager singleton,
	 * along with the application and an empty message.
	 */
	private void openMetaAccessibilityEditPart(MApplication electronApp, IEclipseContext context) {
		EPartService partService = (EPartService) context.get(EPartService.class);
		EModelService modelService = (EModelService) context.get(EModelService.class);
		String targetContributionURI = "AccessibilityNldPart";
		String title = "접근성 검증";
		String message = "";

		EpubPartManager.getInstance().addPreviewPart(electronApp, partService, modelService, targetContributionURI, title, message);
	}
}
