/*
 * Collects a license key and an email. On a button press it sends them, together with this
 * machine's device id and a fixed product code, to CommonUtil.verifyLicenseFromServer. The
 * returned status code is turned into a message, and a modal window with an embedded browser then
 * loads the server's license info page with all five values as URL-encoded query parameters.
 * Nothing here changes the page's completion state, so the pre-check does not gate the Next
 * button.
 */
package kr.co.galnetra.epub.solution.wizard;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kr.co.galnetra.epub.solution.utils.CommonUtil;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LicenseJWTPage extends AbstractBannerWizardPage {
	private Text licenseKeyText;
	private Text licenseEmailText;	
	private Button licenseCheckerBtn;
	
	  protected LicenseJWTPage(String pageName) {
		super(pageName);
		setTitle("라이선스 입력");
        setDescription("설치하려면 유효한 라이선스 JWT를 입력하세요.");	        
	  }
	  
	@Override
	public void createPageContent(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        new Label(container, SWT.NONE).setText("라이선스 키입력:");
        licenseKeyText = new Text(container, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
        GridData gd = new GridData(GridData.FILL_BOTH);
        // FILL_BOTH lets the field grow past this hint when the page has room.
        gd.heightHint = licenseKeyText.getLineHeight() * 2 + 6; // 대략 2줄 + 패딩
        licenseKeyText.setLayoutData(gd);

        new Label(container, SWT.NONE).setText("Email 입력:");
        licenseEmailText = new Text(container, SWT.BORDER | SWT.WRAP);
        licenseEmailText.setLayoutData(new GridData(GridData.FILL_BOTH));
     
        new Label(container, SWT.NONE).setText("확인");
        licenseCheckerBtn = new Button(container, SWT.BORDER | SWT.WRAP);
        licenseCheckerBtn.setText("라이선스 사전검증");
        licenseCheckerBtn.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        licenseCheckerBtn.addSelectionListener(new SelectionAdapter() {
        	
        	        @Override
        	        public void widgetSelected(SelectionEvent e) {
        	            System.out.println("버튼 클릭됨 (SelectionAdapter)!");
        	            
        	            // key, email, device id 검증 요청 
        	            String licenseKey = getLicenseKey();
        	            String licenseEmail = getLicenseEmail();
        	            String licenseDeviceId = CommonUtil.getDeviceId();
        	            String licenseProduct = "GOMSBOOK_PRO";
        	            
        	            // Starts from the success text and is replaced for every code other than
        	            // 200.
        	            String responseVerifyMessage = "라이선스 검증 성공입니다.";
        	            
        	            int responseVerifyCode = CommonUtil.verifyLicenseFromServer(licenseKey, licenseEmail, licenseDeviceId, licenseProduct); 
        	            // Example: a return of 303 swaps the generic failure text for the
        	            // email-mismatch message, while an unlisted code such as 500 keeps the
        	            // generic failure text.
        	            if(responseVerifyCode != 200) 	{
        	            	responseVerifyMessage = "라이선스 검증 실패입니다. 올바른 라이선스를 넣어주세요";
        		            if(responseVerifyCode == 302) 	{      // 302: 해당 라이선스가 만료되었습니다. 
        		            	responseVerifyMessage = "해당 라이선스가 만료되었습니다.";
        		            } else 
        		            if(responseVerifyCode == 303) 	{      // 303: 해당 라이선스의 이메일이 틀립니다.
        		            	responseVerifyMessage = "해당 라이선스의 이메일이 틀립니다.";
        		            } else 
        		            if(responseVerifyCode == 304) 	{      // 304: 해당 라이선스의 디바이스값이 틀립니다. 
        		            	responseVerifyMessage = "해당 라이선스의 디바이스값이 틀립니다.";
        		            } else
        		            if(responseVerifyCode == 305) 	{      // 305: 해당 라이선스의 제품값이 틀립니다. 
        		            	responseVerifyMessage = "해당 라이선스의 제품값이 틀립니다.";
        		            } 
        		        }
        	            // 검증 결과창 띄우기
        	            licenseDialog(licenseKey, licenseEmail, licenseDeviceId, licenseProduct, responseVerifyMessage);
        	        }
        		});
        
         setBannerImage(container, "resources/ad_banner_1280.jpg");
    }
	public String getLicenseKey() {
        return licenseKeyText.getText().trim();
    }
	public String getLicenseEmail() {
        return licenseEmailText.getText().trim();
    }
	
	/**
	 * Builds the query string, creates a child shell with a browser, and loads the info page; the
	 * shell is opened only if the browser could be created.
	 */
	private void licenseDialog(String licenseKey, String licenseEmail, String licenseDeviceId, String licenseProduct, String msg) {
		Shell shell = new Shell(getShell(), SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("License Info");
		shell.setLayout(new FillLayout());
		shell.setSize(800, 800);  // 넓이, 높이
		shell.setMinimumSize(800, 800); // 최소 크기
		
		// Each value is URL-encoded as UTF-8, so Korean message text or '&' and '=' inside a key
		// cannot split the query into wrong parameters.
		String requestBody = String.format(
		            "key=%s&email=%s&device=%s&product=%s&msg=%s",
		            URLEncoder.encode(licenseKey,     StandardCharsets.UTF_8),
		            URLEncoder.encode(licenseEmail,   StandardCharsets.UTF_8),
		            URLEncoder.encode(licenseDeviceId,StandardCharsets.UTF_8),
		            URLEncoder.encode(licenseProduct, StandardCharsets.UTF_8),
		            URLEncoder.encode(msg,            StandardCharsets.UTF_8)
		        );
		
		try {          
	            // Browser 직접 URL 요청
	            Browser browser = new Browser(shell, SWT.NONE);
	            String url = CommonUtil.LICENSE_SERVER + "/product/license_info.php?" + requestBody;
	            browser.setUrl(url);
	        } catch (SWTError e) {
	            MessageDialog.openError(getShell(), "오류", msg); // 에러 처리
	            return;
	        }
		// The shell is application-modal over the wizard's shell and is opened without running its
		// own event loop here.
		shell.open();         
	}

}
