/*
 * Shows the contrast checker dialog modally and, only if the user confirms with OK, logs the
 * background and foreground hex colours that were chosen.
 */
package kr.co.galnetra.epub.solution.handlers;

import kr.co.galnetra.epub.solution.dialogs.ContrastCheckerDialog;
import kr.co.galnetra.epub.solution.parts.GomsLogPart;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class AccessibilityContrastCheckerHandler {
	@Execute
	public void execute(Shell shell) {
		ContrastCheckerDialog dlg = new ContrastCheckerDialog(shell);
		// open() blocks until the dialog closes; Cancel or closing the window skips the log.
		if (dlg.open() == Window.OK) {
			String bgHex = dlg.getSelectedBgHex();
			String fgHex = dlg.getSelectedFgHex();
			GomsLogPart.logInfo("[접근성 명도대비] BG = " + bgHex + ", FG = " + fgHex);
		}
	}
}
