/*
 * Saves the active part when it is an EpubEditorPart and then clears its dirty flag; canExecute
 * enables the command only while that part's context holds an MDirtyable that reports dirty.
 */
package kr.co.galnetra.epub.solution.handlers;

import kr.co.galnetra.epub.solution.parts.EpubEditorPart;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class SaveEpubEditorHandler {
	@CanExecute
	public boolean canExecute(EPartService partService) {
		if (partService == null)
			return false;

		// No active part, or an active part of another type, disables the command.
		MPart activePart = partService.getActivePart();
		if (activePart != null && activePart.getObject() instanceof EpubEditorPart) {
			// Dirty 상태일 때만 활성화 (dirty flag 체크)
			MDirtyable dirty = activePart.getContext().get(MDirtyable.class);
			return dirty != null && dirty.isDirty();
		}
		return false;
	}

	@Execute
	public void execute(EPartService partService) {
		MPart activePart = partService.getActivePart();
		if (activePart != null && activePart.getObject() instanceof EpubEditorPart) {
			EpubEditorPart editorPart = (EpubEditorPart) activePart.getObject();
			// The flag is cleared only after save returns; if save throws, the part stays dirty.
			editorPart.save();
			// Dirty 상태 false로 변경
			MDirtyable dirty = activePart.getContext().get(MDirtyable.class);
			if (dirty != null)
				dirty.setDirty(false);
		}
	}
}
