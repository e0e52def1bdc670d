/*
 * Shows a bundled license text in a read-only box with a checkbox whose state alone decides
 * whether the page is complete. The text is loaded from the bundle's LICENSE.txt entry while the
 * page content is built. If reading fails, the box shows an error line plus the exception message
 * instead, and the checkbox still works.
 */
package kr.co.galnetra.epub.solution.wizard;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.FrameworkUtil;

public class LicenseAgreementPage extends AbstractBannerWizardPage {
	private Button agreeCheck;
	
	public LicenseAgreementPage(String pageName) {
		super(pageName);
		setTitle("라이선스 동의");
        setDescription("설치를 진행하려면 라이선스에 동의해야 합니다.");
	}

	@Override
	public void createPageContent(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));

        Text licenseText = new Text(container, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER | SWT.READ_ONLY);
        
     // 1. 흰색 배경으로 지정
		Display display = Display.getCurrent();
		Color white = display.getSystemColor(SWT.COLOR_WHITE);
		licenseText.setBackground(white);

		// 2. 마우스 클릭/이동 시 선택 해제
		licenseText.addListener(SWT.MouseDown, event -> licenseText.setSelection(0));
		licenseText.addListener(SWT.MouseMove, event -> licenseText.setSelection(0));
		// 3. 키 입력 막기 (읽기 전용)
		licenseText.addListener(SWT.KeyDown, event -> { event.doit = false; });
		licenseText.setEditable(false);
     // 4. 높이 150 고정 레이아웃
        GridData licenseData = new GridData(SWT.FILL, SWT.TOP, true, false);
        licenseData.heightHint = 150;
        licenseText.setLayoutData(licenseData);
        try {
        	// 파일 읽고 licenseText setText
            URL url = FileLocator.toFileURL(FrameworkUtil.getBundle(this.getClass()).getEntry("/LICENSE.txt"));
            Path licensePath = Path.of(URIUtil.toURI(url));
            String licenseContent = Files.readString(licensePath, StandardCharsets.UTF_8);
            licenseText.setText(licenseContent);
        } catch (Exception e) {
            licenseText.setText("라이선스 파일을 읽어오는 중 오류가 발생했습니다.\n" + e.getMessage());
        }
        agreeCheck = new Button(container, SWT.CHECK);
        agreeCheck.setText("라이선스에 동의합니다.");
        // Unchecking turns completion off again, so Next follows the checkbox in both directions.
        agreeCheck.addListener(SWT.Selection, e -> {
        	setPageComplete(agreeCheck.getSelection());
        });
        
        setPageComplete(false); // 체크 전에는 '다음' 비활성화
        setBannerImage(container, "resources/ad_banner_1280.jpg");
    }
	
	/**
	 * The null check makes this report false when called before createPageContent has created the
	 * checkbox.
	 */
	public boolean isAgreed() {
		return agreeCheck != null && agreeCheck.getSelection();
	}

}
