/*
 * Forwards undo to the active part when its object is an EpubEditorPart.
 */
package kr.co.galnetra.epub.solution.handlers;

import jakarta.inject.Named;

import kr.co.galnetra.epub.solution.parts.EpubEditorPart;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;

public class UndoHandler {

    @Execute
    public void exec(@Named("e4ActivePart") MPart active) {
        if (active != null && active.getObject() instanceof EpubEditorPart ed) ed.undo();
    }

    @CanExecute
    public boolean canExecute(@Named("e4ActivePart") MPart activePart){
        // Enablement checks only the "Editor" tag, so a tagged part whose object is not an
        // EpubEditorPart enables the command, yet exec then does nothing.
        if (activePart != null && activePart.getTags().contains("Editor")) return true;
        return false;
    }
}
