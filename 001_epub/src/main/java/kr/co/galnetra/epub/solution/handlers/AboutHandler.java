/*
 * Opens the tabbed about dialog over the shell injected for this command whenever it runs.
 */
package kr.co.galnetra.epub.solution.handlers;

import kr.co.galnetra.epub.solution.dialogs.AboutDialogWithTabs;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

public class AboutHandler {
	@Execute
	public void execute(Shell shell) {
		AboutDialogWithTabs.open(shell);
	}
}
