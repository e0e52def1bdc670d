/*
 * E4 lifecycle hooks that gate start-up on installation and a license and switch to a dark theme.
 * On construction it looks for an install.status marker in the folder stored in preferences. If
 * the marker is missing it runs InstallWizard; otherwise it splits a local license file into key,
 * email and device id and sends them to a server check. Cancelling the wizard or failing the check
 * disposes the application context. After context creation it queues the theme switch.
 */
package kr.co.galnetra.epub.solution.lifecycle;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import kr.co.galnetra.epub.solution.preferences.EpubPreferenceManager;
import kr.co.galnetra.epub.solution.utils.CommonUtil;
import kr.co.galnetra.epub.solution.wizard.InstallWizard;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.Preferences;

public class MyLifeCycle {
	/**
	 * SWT 등록후 dark 테마 사용
	 * @param ctx
	 * @param display
	 */
	@PostContextCreate
	public void afterContext(IEclipseContext ctx, Display display) {
		// asyncExec defers the switch until the event loop runs; the true argument persists the
		// chosen theme.
		display.asyncExec(() -> {
			IThemeEngine engine = ctx.get(IThemeEngine.class);
			if (engine != null) {
				// 기본 다크 테마 id
				engine.setTheme("org.eclipse.e4.ui.css.theme.e4_dark", true);
			}
		});
	}
	
	/**
	 * 실제 설치 AND 라이선스 검증
	 * @param ctx
	 * @param display
	 */
	@PostConstruct
	public void postContextCreate(IEclipseContext ctx, Display display) {
		// 설치 여부 체크
		Shell shell = Display.getDefault().getActiveShell();
        // No window may be active this early in start-up; a new, unopened shell then serves as the
        // dialog parent.
        if (shell == null) {
            shell = new Shell(Display.getDefault());
        }

		if (!isAlreadyInstalled()) {
            WizardDialog dialog = new WizardDialog(shell, new InstallWizard());
            int result = dialog.open();

            // open() blocks until the wizard ends, and any result other than OK disposes the
            // context, which stops start-up.
            if (result == Window.OK) {
                System.out.println("설치 완료");
            } else {
                // 설치 중 취소 or 실패 시 앱 종료
                ctx.dispose();
            }
        } else {
            System.out.println("MyLifeCycle > 이미 설치됨");
            
            // 라이선스 검증 (로컬 라이선스 파일 + 서버 확인)
            checkLicense(ctx, shell);
        }
	}
	
	private boolean isAlreadyInstalled() {
		Path installPath = loadInstallPathFromPreferences();
        // Installed means the marker file sits directly in the stored folder.
        return Files.exists(installPath.resolve("install.status"));
    }
	
	private Path loadInstallPathFromPreferences() {
        Path installPath = Path.of("C:\\1004.GomsBook\\01.EPub");
        
        Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
        // get falls back to the same default path as installPath above, so both routes give that
        // path when the key is absent.
        String pProjectPath = prefs.get("ebook_project_folder", "C:\\1004.GomsBook\\01.EPub");
        
        if (pProjectPath != null) {
        	 installPath = Path.of(pProjectPath);
        }

        return installPath;
    }
	
	private void checkLicense(IEclipseContext context, Shell shell) {
		// The license file is looked up in the project path from EpubPreferenceManager, a separate
		// lookup from the preference read for the install check.
		String installPath = EpubPreferenceManager.getInstance().getProjectPath();
		File licFile = new File(installPath, "gomsbook.lic");
		
		String licContent = null;
		try {
			licContent = Files.readString(licFile.toPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The content has the form key|email|device; split takes a regex, so the pipe is escaped,
		// e.g. "K|a@b|D" gives ["K", "a@b", "D"].
		System.out.println("lic loaded : " + (licContent != null));
		
		// (|) 기준으로 분할
		String[] licArray = licContent.split("\\|");
		System.out.println("lic len : " + licArray.length);
		
		// 라이선스 키 (| 기준 0번째)
		String licenseKey = licArray[0];
		
		// 라이선스 이메일 (| 기준 1번째)
		String licenseEmail = licArray[1];
		
		// 라이선스 디바이스 값 (| 기준 2번째)
		String licenseDeviceId = licArray[2];
		
		// 통신 - 라이선스 체크
		String licenseProductId = "GOMSBOOK_PRO";
		// The product id is fixed, and the returned status code alone decides the outcome.
		int responseVerifyCode = CommonUtil.verifyLicenseFromServer(licenseKey, licenseEmail, licenseDeviceId, licenseProductId);
		
		System.out.println("responseVerifyCode : " + responseVerifyCode);
		
		// Only 200 counts as success; 302 to 305 get their own messages and any other code keeps
		// the generic one.
		if (responseVerifyCode != 200) {
			String responseVerifyMessage = "라이선스 검증 실패입니다. 올바른 라이선스를 넣어주세요";
			
			// 만료된 경우
			if (responseVerifyCode == 302) {
				responseVerifyMessage = "해당 라이선스가 만료되었습니다.";
			// 이메일이 틀린 경우
			} else if (responseVerifyCode == 303) {
				responseVerifyMessage = "해당 라이선스의 이메일이 틀립니다.";
			// 디바이스가 틀린 경우
			} else if (responseVerifyCode == 304) {
				responseVerifyMessage = "해당 라이선스의 디바이스값이 틀립니다.";
			// 제품값이 틀린 경우
			} else if (responseVerifyCode == 305) {
				responseVerifyMessage = "해당 라이선스의 제품값이 틀립니다.";
			}
			
			// The context is disposed from the callback handed to the message box helper, not
			// directly here.
			CommonUtil.showMessageBoxAndCallback(shell, responseVerifyMessage, new CommonUtil.MessageCallback() {
				@Override
				public void callback() {
					// 라이선스 검증 실패 프로그램 종료
					context.dispose();
				}
			});
		}
	}
}
