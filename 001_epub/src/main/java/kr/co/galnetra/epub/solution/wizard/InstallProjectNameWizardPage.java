/*
 * Wizard page that asks for a program name in a labelled text field and marks itself complete only
 * once the trimmed entry has at least three characters. Input is limited to ASCII letters, whether
 * typed or pasted. getInstallProjectNameText returns the raw text.
 */
package kr.co.galnetra.epub.solution.wizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * InstallProjectNameWizardPage.java
 * 
 * 이 클래스는 gomsBOOK 설치 과정에서 사용자가 프로젝트명을 입력할 수 있는 마법사 페이지를 제공합니다.
 * 
 */
public class InstallProjectNameWizardPage extends AbstractBannerWizardPage {
    private Text installProjectNameText;
	
	public InstallProjectNameWizardPage(String pageName) {
		super(pageName);
		
		setTitle("프로그램명 지정");
		setDescription("프로그램명을 입력해주세요.");
	}
	
	@Override
	public void createPageContent(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label projectName = new Label(container, SWT.NONE);
		projectName.setText("프로그램명:");
		
		installProjectNameText = new Text(container, SWT.BORDER | SWT.SINGLE);
		installProjectNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		installProjectNameText.addVerifyListener(e -> {
		    String text = e.text;
		    // Each inserted chunk is checked as a whole, so a paste that contains any non-letter
		    // is rejected entirely. Deletions arrive as an empty string, which matches, so they
		    // are allowed.
		    if (!text.matches("[a-zA-Z]*")) {
		        e.doit = false;
		    }
		});
		
		// 텍스트 변경 감지 리스너
		installProjectNameText.addModifyListener(e -> {
			String value = installProjectNameText.getText().trim();
			
	        if (value.isEmpty()) {
	        	setErrorMessage("프로그램명을 입력해주세요");
	            setPageComplete(false);
	        } else if (value.length() < 3) {
	        	setErrorMessage("프로그램명은 최소 3글자 이상이어야 합니다.");
	        	setPageComplete(false);
	        }else {
	        	setErrorMessage(null);
	            setPageComplete(true);
	        }
		});
		
		// The banner goes into the two-column inner container, not into contentComposite.
		setBannerImage(container, "resources/ad_banner_1280.jpg");

		// 초기에는 완료 버튼 비활성화 (입력 필요하므로)
		setPageComplete(false);
	}

	public String getInstallProjectNameText() {
		return installProjectNameText.getText();
	}
}
