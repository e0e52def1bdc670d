/*
 * Opens the EPUB TTS view as a closeable part in the edit part stack, or brings it forward if a
 * part with the TTS element id already exists. The main sash container and the edit part stack are
 * looked up first. If either one is missing, the command prints a console message and stops before
 * any part is created or shown.
 */
package kr.co.galnetra.epub.solution.handlers;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class OpenTTSViewerMainHandler {

	@Execute
    public void execute(EPartService partService,
            EModelService modelService,
            MApplication application) {
		MPartSashContainer container = (MPartSashContainer) modelService.find("kr.co.galnetra.epub.solution.partsashcontainer.main", application);
        if (container == null) {
            System.err.println("PartSashContainer not found");
            return;
        }
        String stack = "kr.co.galnetra.epub.solution.parts.editpartstack";
        MPartStack partStack = (MPartStack) modelService.find(stack, application);
        
        if (partStack == null) {
            System.err.println("PartStack not found");
            return;
        }

        // Looking the part up by id first stops repeated runs from adding a second TTS part,
        // because the new part below is given this same id.
        MPart existingPart = (MPart) modelService.find("kr.co.galnetra.epub.solution.parts.tts", application);
        if (existingPart != null) {
            partService.showPart(existingPart, EPartService.PartState.ACTIVATE);
            return;
        }

        MPart epubPart = modelService.createModelElement(MPart.class);
        epubPart.setElementId("kr.co.galnetra.epub.solution.parts.tts");
        epubPart.setLabel("EPUB TTS");
        epubPart.setContributionURI("bundleclass://epubtest03/kr.co.galnetra.epub.solution.parts.EpubTTSViewPart");
        epubPart.setCloseable(true);

        // Adding the part to the stack's children puts it into the application model, and showPart
        // with ACTIVATE then renders it and gives it focus.
        partStack.getChildren().add(epubPart);
        partService.showPart(epubPart, EPartService.PartState.ACTIVATE);
    }
}
