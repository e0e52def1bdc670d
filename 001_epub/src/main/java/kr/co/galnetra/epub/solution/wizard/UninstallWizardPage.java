/*
 * Single wizard page where the user types or browses for the folder to uninstall. Finish starts
 * disabled and the text field's modify listener enables it whenever the trimmed path is non-empty;
 * UninstallWizard reads the raw text through getInstallPath.
 */
package kr.co.galnetra.epub.solution.wizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class UninstallWizardPage extends AbstractBannerWizardPage {
    private Text installPathText;

    protected UninstallWizardPage() {
        super("프로그램 제거");
        setTitle("설치 제거");
        setDescription("제거할 설치 경로를 지정하세요.");
    }

    @Override
    public void createPageContent(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        // Three columns put the label, the stretching text field and the browse button in one row.
        container.setLayout(new GridLayout(3, false));

        new Label(container, SWT.NONE).setText("설치 경로:");
        installPathText = new Text(container, SWT.BORDER);
        installPathText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // 빈 경로는 지금 작업 폴더를 뜻해 그 안을 모두 지운다: 경로를 넣어야 마침 버튼이 켜진다 (InstallWizardPage 처럼)
        installPathText.addModifyListener(e -> setPageComplete(!installPathText.getText().trim().isEmpty()));

        Button browseButton = new Button(container, SWT.PUSH);
        browseButton.setText("찾아보기...");
        browseButton.addListener(SWT.Selection, e -> {
            DirectoryDialog dialog = new DirectoryDialog(getShell());
            String selected = dialog.open();
            // Cancelling the dialog gives null and leaves the field unchanged; setting the text
            // fires the modify listener, so a chosen folder also enables Finish.
            if (selected != null) {
                installPathText.setText(selected);
            }
        });

        setBannerImage(container, "resources/ad_banner_1280.jpg");

        setPageComplete(false);
        setControl(container);
    }

    /**
     * Returns the text untrimmed, and works only after createPageContent has created the field.
     */
    public String getInstallPath() {
        return installPathText.getText();
    }
}
