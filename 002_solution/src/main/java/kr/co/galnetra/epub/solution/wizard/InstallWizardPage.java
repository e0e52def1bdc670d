/*
 * Asks for the install folder through a text field or a directory browser. The page counts as
 * complete only while the trimmed text is non-empty. InstallWizard reads the raw text through
 * getInstallPath.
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

public class InstallWizardPage extends AbstractBannerWizardPage {

	private Text installPathText;

	public InstallWizardPage(String pageName) {
		super(pageName);
		setTitle("설치 경로 지정");
		setDescription("설치할 폴더를 선택하세요.");
	}

	@Override
	public void createPageContent(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		// With two columns, the label and text fill the first row and the browse button wraps to
		// the first cell of the next row.
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		new Label(container, SWT.NONE).setText("설치 경로:");
		installPathText = new Text(container, SWT.BORDER);
		installPathText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button browseButton = new Button(container, SWT.PUSH);
		browseButton.setText("찾아보기...");
		browseButton.addListener(SWT.Selection, e -> {
			DirectoryDialog dialog = new DirectoryDialog(getShell());
			String selected = dialog.open();
			// open returns null on cancel; setText fires the modify listener, which updates
			// completion.
			if (selected != null)
				installPathText.setText(selected);
		});

		installPathText.addModifyListener(e -> {
			// Trimming means whitespace-only input counts as empty.
			String value = installPathText.getText().trim();

			if (value.isEmpty()) {
				setErrorMessage("프로그램 설치경로를 입력해주세요.");
				setPageComplete(false);
			} else {
				setErrorMessage(null);
				setPageComplete(true);
			}
		});
		
		setBannerImage(container, "resources/ad_banner_1280.jpg");

		// The page starts incomplete until the user types or picks a folder.
		setPageComplete(false);
	}

	public String getInstallPath() {
		// Returns the untrimmed text; InstallWizard.validate rejects blank values with isBlank.
		return installPathText.getText();
	}
}
