/*
 * When startup completes, shows and activates three parts by their element IDs, in the order
 * given.
 */
package kr.co.galnetra.epub.solution.lifecycle;

import jakarta.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class StartupAddon {
	@Inject @Optional EPartService partService;

	@Inject
	@Optional
	public void onReady(@UIEventTopic(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE) Object e) {
		if (partService != null) {
			// ACTIVATE gives each part focus in turn, so the project explorer, shown last, ends up
			// active.
			partService.showPart("kr.co.galnetra.epub.solution.parts.epubeditorparthiddle", EPartService.PartState.ACTIVATE);
			partService.showPart("kr.co.galnetra.epub.solution.parts.previewpart", EPartService.PartState.ACTIVATE);
			partService.showPart("kr.co.galnetra.epub.solution.parts.projectexplorer", EPartService.PartState.ACTIVATE);
		}
	}
}
