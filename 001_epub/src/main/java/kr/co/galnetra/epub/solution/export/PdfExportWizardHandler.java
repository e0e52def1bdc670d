/*
 * Opens the PDF export wizard for the project whose name is stored in the EPUB preferences, and
 * ignores the injected selection. If that project is missing or closed, it shows a warning and
 * does not open the wizard.
 */
package kr.co.galnetra.epub.solution.export;

import jakarta.inject.Named;

import kr.co.galnetra.epub.solution.preferences.EpubPreferenceManager;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

public class PdfExportWizardHandler {

	@Execute
	public void execute(Shell shell, @Optional @Named("org.eclipse.ui.selection") Object ignored) {

		String projectName = EpubPreferenceManager.getInstance().getProjectName();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		// getProject returns a handle even for a project that does not exist, so isAccessible is
		// what catches missing or closed projects.
		if (project == null || !project.isAccessible()) {
			MessageDialog.openWarning(shell, "PDF 내보내기", "EPUB 프로젝트를 선택하세요.");
			return;
		}

		PdfExportWizard wizard = new PdfExportWizard(project);
		WizardDialog dialog = new WizardDialog(shell, wizard);
		dialog.setHelpAvailable(false);
		dialog.open();
	}
}
