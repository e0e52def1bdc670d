/*
 * Command handler that calls redo on the active part when its object is an EpubEditorPart;
 * enablement depends only on the active part carrying the "Editor" tag.
 */
package kr.co.galnetra.epub.solution.handlers;

import jakarta.inject.Named;

import kr.co.galnetra.epub.solution.parts.EpubEditorPart;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;

public class RedoHandler {
	@Execute
	public void exec(@Named(IServiceConstants.ACTIVE_PART) MPart active) {
		if (active != null && active.getObject() instanceof EpubEditorPart) {
			EpubEditorPart ed = (EpubEditorPart) active.getObject();
			ed.redo();
		}
	}

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_PART) MPart activePart) {
		// An Editor-tagged part of another type enables the command, but exec then does nothing.
		if (activePart != null && activePart.getTags().contains("Editor")) {
			return true;
		}
		return false;
	}

}
