/*
 * Wizard with one page that reads an install path and runs UninstallOperation in a progress dialog
 * when Finish is pressed.
 */
package kr.co.galnetra.epub.solution.wizard;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.wizard.Wizard;

public class UninstallWizard extends Wizard {
    private UninstallWizardPage page;

    @Override
    public void addPages() {
        page = new UninstallWizardPage();
        addPage(page);
    }

    @Override
    public boolean performFinish() {
        // Read here on the UI thread, because the operation runs forked (first argument true);
        // returning false on failure keeps the wizard open.
        String installPath = page.getInstallPath();

        try {
            new ProgressMonitorDialog(getShell()).run(true, true, 
                new UninstallOperation(installPath, getShell()));
            return true;
        } catch (Exception e) {
            MessageDialog.openError(getShell(), "오류", "제거 실패: " + e.getMessage());
            return false;
        }
    }
}
