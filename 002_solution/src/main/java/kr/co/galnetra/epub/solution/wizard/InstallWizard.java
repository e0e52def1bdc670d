/*
 * Runs the install wizard's five pages in order: language, install path, program name, license key
 * and email, then agreement. On finish it validates inputs, verifies the license with a server and
 * writes a license file to the install folder. It then stores project preferences, extracts two
 * bundled archives and runs InstallOperation under a progress dialog. Finally it writes
 * install.status and opens the project. Each failure shows a dialog, moves to the page holding the
 * faulty input where one applies, and returns false so the wizard stays open.
 */
package kr.co.galnetra.epub.solution.wizard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kr.co.galnetra.epub.solution.utils.CommonUtil;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class InstallWizard extends Wizard {
	
	private LanguageSelectionPage langPage;
	
	private InstallWizardPage installPage;
	private InstallProjectNameWizardPage installProjectNameWizardPage;
	private LicenseJWTPage licenseJWTPage;
	private LicenseAgreementPage licenseAgreementPage;
	
	public InstallWizard() {
		setWindowTitle("GomsBook Editor 프로그램 설치");
	}

	@Override
	public void addPages() {
		
		langPage = new LanguageSelectionPage("설치 언어 선택");
		
		installPage = new InstallWizardPage("설치 경로 선택");
		installProjectNameWizardPage = new InstallProjectNameWizardPage("프로그램명 입력");
		licenseJWTPage = new LicenseJWTPage("설치 JWT 입력");
		
		// 라이선스 동의 여부
		licenseAgreementPage = new LicenseAgreementPage("설치 동의 선택");
		
		// The order of addPage calls fixes the navigation order of the pages.
		addPage(langPage);
		addPage(installPage);
		addPage(installProjectNameWizardPage);
		addPage(licenseJWTPage);
		addPage(licenseAgreementPage);
	}

	@Override
	public boolean performFinish() {
		// validate reports its own error and switches pages, so nothing more is shown here when it
		// fails.
		boolean isChecked = validate();
		if (isChecked) {
			// ✅ 1. 언어 설정 반영
			String selectedLang = langPage.getSelectedLanguageCode();
			System.setProperty("user.language", selectedLang);
			// Any code other than "ko" pairs with country US; for example "en" gives en/US.
			System.setProperty("user.country", selectedLang.equals("ko") ? "KR" : "US");
			
			// ✅ 2. 사용자 입력 값 확보
			String selectedProjectName = installProjectNameWizardPage.getInstallProjectNameText();
			
			// 라이선스 인증 검증
			String licenseKey = licenseJWTPage.getLicenseKey();
			String licenseEmail = licenseJWTPage.getLicenseEmail();
			String licenseDeviceId = getLicenseDeviceId();
			String licenseProduct = "GOMSBOOK_PRO";
			
			// Only 200 passes; 302 gets the expiry message and every other code gets the generic
			// failure message.
			int responseVerifyCode = CommonUtil.verifyLicenseFromServer(licenseKey, licenseEmail, licenseDeviceId, licenseProduct);
			if(responseVerifyCode != 200) {
				String responseVerifyMessage	= "라이선스 검증 실패입니다. 올바른 라이선스를 넣어주세요";
				if(responseVerifyCode == 302) {
					responseVerifyMessage	= "해당 라이선스가 만료되었습니다.";
				}
				
				MessageDialog.openError(getShell(), "오류", responseVerifyMessage);

				// 오류 페이지로 포커스 이동
				getContainer().showPage(licenseJWTPage);

				// Returning false keeps the wizard open on the license page so the key can be
				// corrected.
				return false;
			}
			System.out.println("라이선스 통과");
			
			// 설치
			String installPath = installPage.getInstallPath();
			
			// 라이선스 파일 설치 경로에 생성
			File licFile = new File(installPath, "gomsbook.lic");
			try (FileWriter fw = new FileWriter(licFile)) {
			    String licTxt = licenseKey + "|" +licenseEmail + "|" +licenseDeviceId;
			    fw.write(licTxt);
			} catch (IOException e) {
				MessageDialog.openError(getShell(), "오류", "라이선스 파일 저장 중 오류가 발생했습니다.");
				return false;
			}
			
			// Preferences are saved before extraction and the copy step, so they remain even if a
			// later step fails.
			initPreferenceData(installPath, selectedProjectName);
			
			try {
				// 리소스 압축 해제
				initResourcesData(installPath);

				// fork=true runs the operation off the UI thread, but this call blocks until it
				// ends. cancelable=true lets the user cancel. Failures arrive as
				// InvocationTargetException, caught below.
				new ProgressMonitorDialog(getShell()).run(true, true, new InstallOperation(installPath));

				// ✅ 3. 설치 완료 후 상태 파일 작성
				Path installDir = Path.of(installPath);
				Files.createDirectories(installDir); // 디렉토리 없으면 생성

				Path statusFile = installDir.resolve("install.status");
				// With no open options the file is created or truncated, so a reinstall leaves
				// just "INSTALLED".
				Files.writeString(statusFile, "INSTALLED", StandardCharsets.UTF_8);

				EpubBuildUtil.openProject(installPath, selectedProjectName);

				MessageDialog.openInformation(getShell(), "설치 완료", "설치가 성공적으로 완료되었습니다.");
				return true;
			} catch (Exception e) {
				MessageDialog.openError(getShell(), "오류", "설치 중 오류 발생: " + e.getMessage());
				return false;
			}
		}
		
		return false;
	}
	
	private String getLicenseDeviceId() {
		String deviceId = CommonUtil.getDeviceId();
		
		return deviceId;
	}

	@Override
	public boolean canFinish() {
		// 기본 조건 + 라이선스 동의 여부
		if (super.canFinish() && licenseAgreementPage.isAgreed()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks run in the order path, key, email, and the first failure reports and stops.
	 */
	private boolean validate() {
	    // 설치 경로, 라이선스 키, 이메일 값을 각 페이지에서 가져옴
	    String installPath = installPage.getInstallPath();
	    String licenseKey = licenseJWTPage.getLicenseKey();
	    String licenseEmail = licenseJWTPage.getLicenseEmail();
	    
	    // 설치 경로 유효성 체크
	    if (installPath == null || installPath.isBlank()) {
	        showError("설치 경로를 입력하세요.");
	        getContainer().showPage(installPage); // 오류 페이지로 포커스 이동
	        return false;
	    }

	    // 설치 경로의 디렉토리 존재 및 쓰기 권한 확인
	    Path path = Path.of(installPath);	    
	    // 디렉토리가 존재하지 않거나, 쓰기 권한이 없을 때
	    if (!Files.exists(path) || !Files.isDirectory(path) || !Files.isWritable(path)) {
	        showError("유효한 설치 경로를 입력하세요.");
	        getContainer().showPage(installPage); // 오류 페이지로 포커스 이동
	        return false;
	    }

	    // 라이선스 키 유효성 체크
	    if (licenseKey == null || licenseKey.isBlank()) {
	        showError("라이선스의 키를 입력하세요.");
	        getContainer().showPage(licenseJWTPage); // 오류 페이지로 포커스 이동
	        return false;
	    }

	    // 라이선스 이메일 유효성 체크
	    if (licenseEmail == null || licenseEmail.isBlank()) {
	        showError("라이선스의 검증 이메일을 입력하세요.");
	        getContainer().showPage(licenseJWTPage); // 오류 페이지로 포커스 이동
	        return false;
	    }

	    // 모든 조건을 통과하면 true 반환
	    return true;
	}
	
	/**
	 * Static, so it parents the dialog on the default display's active shell rather than the
	 * wizard's shell.
	 */
	public static void showError(String message) {
		Display display = Display.getDefault();
		Shell shell = display.getActiveShell();
		MessageDialog.openError(shell, "오류", message);
	}
	
	// 프로젝트 명과 프로젝트 위치를 설정값으로 저장하여 보관 처리
	private void initPreferenceData(String projectPath, String projectName) {
		// The instance-scope node keyed by the plug-in id; flush writes the values to the backing
		// store.
		Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");

	    prefs.put("ebook_project_name", projectName);
	    prefs.put("ebook_project_folder", projectPath);

	    try {
            prefs.flush(); // 설정 저장
        } catch (BackingStoreException e) {
            // A flush failure is only printed, and finishing continues.
            e.printStackTrace();
        }
	}
	
	// 리소스 압축해제
	private void initResourcesData(String projectPath) {
		// 리소스 폴더에서 zip 파일 접근
		Bundle bundle = FrameworkUtil.getBundle(this.getClass());
		URL zipResourceUrl = bundle.getEntry("resources/resource.zip");
	    // Both archives must be present; a missing one shows an error and returns before either is
	    // extracted.
	    if (zipResourceUrl == null) {
	        MessageDialog.openError(getShell(), "오류", "번들에 Resource ZIP 파일이 없습니다.");
	        return;
	    }
	    
	    URL zipEpubCheckUrl = bundle.getEntry("resources/epubcheck-5.2.1.zip");
	    if (zipEpubCheckUrl == null) {
	        MessageDialog.openError(getShell(), "오류", "번들에 EpubCheck ZIP 파일이 없습니다.");
	        return;
	    }
	    
	    // 파일 URL 획득
	    URL fileResoureUrl = null;
	    URL fileEpubCheckUrl = null;
	    try {
	    	// FileLocator.toFileURL yields a file: URL, extracting the entry to a local cache if
	    	// the bundle is packed.
	    	fileResoureUrl = FileLocator.toFileURL(zipResourceUrl);
	    } catch (IOException e) {
            e.printStackTrace();
	    }
	    
	    try {
	    	fileEpubCheckUrl = FileLocator.toFileURL(zipEpubCheckUrl);
	    } catch (IOException e) {
            e.printStackTrace();
	    }
	    
	    // 압출 해제할 File 생성
	    File zipResourceFile = new File(fileResoureUrl.getPath());
	    File zipEpubCheckFile = new File(fileEpubCheckUrl.getPath());
	    
	    // 리소스 저장될 경로 지정
	    String descResourcePath = EpubBuildUtil.getProjectFullPath();
	    String descProjectPath = EpubBuildUtil.getProjectPath();
	    
	    // 리소스 압축 해제 데이터 시작
	    resourceData(zipResourceFile, descResourcePath);
	    resourceData(zipEpubCheckFile, descProjectPath);
		
	}
	
	private void resourceData(File zipResourceFile, String descPath) {
		System.out.println("descPath : " + descPath);
		File destDir = new File(descPath);
		unzip(zipResourceFile.getAbsolutePath(), destDir.getAbsolutePath(), getShell());
	}
	
	private void unzip(String zipFilePath, String destDir, Shell shell) {
		// Single-element arrays carry the "all" choices across entries of one archive; each call
		// starts fresh, so the second archive asks again.
		boolean[] overwriteAll = new boolean[1]; // [0] - 모두 덮어쓰기 여부
		boolean[] skipAll = new boolean[1];      // [0] - 모두 건너뛰기 여부
	    try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath))) {
	        ZipEntry entry;
	        while ((entry = zis.getNextEntry()) != null) {
	            // Entry names resolve relative to destDir, e.g. "css/a.css" becomes
	            // destDir/css/a.css.
	            File newFile = new File(destDir, entry.getName());
	            if (entry.isDirectory()) {
	                newFile.mkdirs();
	            } else {
	                // 상위 디렉토리 없으면 생성
	                new File(newFile.getParent()).mkdirs();
	                
	            	// 덮어쓰기 확인
				    if (newFile.exists()) {
				        // 모두 건너뛰기 상태면 아무 동작도 안 함
				        if (skipAll[0]) continue;

				        // 모두 덮어쓰기 상태가 아닐 경우 → 사용자 선택 요청
				        if (!overwriteAll[0]) {
				            String[] options = { "덮어쓰기", "건너뛰기", "모두 덮어쓰기", "모두 건너뛰기", "취소" };
				            MessageDialog dialog = new MessageDialog(
				                    shell,
				                    "파일 충돌",
				                    null,
				                    "파일이 이미 존재합니다:\n" + newFile.getName() + "\n어떻게 처리하시겠습니까?",
				                    MessageDialog.QUESTION,
				                    options,
				                    0 // 기본 선택은 "덮어쓰기"
				            );
				            // open returns the pressed button's index; Cancel (4) or closing the
				            // dialog (-1) falls to default.
				            int choice = dialog.open();
				            switch (choice) {
				                case 0: // 덮어쓰기
				                    break;
				                case 1: // 건너뛰기
				                    // Skipping without reading is fine, because getNextEntry
				                    // discards the rest of the current entry.
				                    continue;
				                case 2: // 모두 덮어쓰기
				                    overwriteAll[0] = true;
				                    break;
				                case 3: // 모두 건너뛰기
				                    skipAll[0] = true;
				                    continue;
				                default: // 취소
				                    // Ends this archive's extraction without an exception; files
				                    // already written stay in place.
				                    return;
				            }
				        }
				    }
				    
	                // FileOutputStream truncates an existing file. The loop reads until read
	                // returns -1 at the end of the entry.
	                try (FileOutputStream fos = new FileOutputStream(newFile)) {
	                    byte[] buffer = new byte[4096];
	                    int len;
	                    while ((len = zis.read(buffer)) > 0) {
	                        fos.write(buffer, 0, len);
	                    }
	                }
	            }
	            zis.closeEntry();
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	        // Rethrown unchecked so the catch in performFinish shows it to the user.
	        throw new UncheckedIOException(e);
	    }
	}
}
