/*
 * Closes the active part when it carries the "Editor" tag; canExecute gates the command on that
 * tag, so execute runs only for editor parts.
 */
package kr.co.galnetra.epub.solution.handlers;

import jakarta.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class CloseEditorHandler {
    @Execute
    public void execute(
            @Named("e4ActivePart") MPart activePart,
            EPartService partService) {

        if (activePart != null) {
            partService.hidePart(activePart, true); 
            // true = dispose된 파트도 완전히 제거 (경우에 따라 생략 가능)
        }
    }

    @CanExecute
    public boolean canExecute(@Named("e4ActivePart") MPart activePart) {
        // No active part means the command stays disabled.
        if (activePart == null) return false;
        return activePart.getTags().contains("Editor");
    }
}
