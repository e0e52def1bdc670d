/*
 * Runs a five-page install-or-update wizard that collects a language, an install folder, a project
 * name and a license key and email. On Finish it validates the input, checks the license with a
 * server, and writes the license file. It then stores preferences, unpacks two bundled ZIP
 * archives, runs the install operation, and writes status and version files before opening the
 * project. The page fields built in addPages and the update flag with its installed version are
 * shared by every step. setUpdateMode must be called before Finish for the update path to apply;
 * any failure shows an error and keeps the wizard open.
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

    /**
     * Page fields stay null until addPages runs; performFinish, canFinish and validate all
     * dereference them.
     */
    private LanguageSelectionPage langPage;
    private InstallWizardPage installPage;
    private InstallProjectNameWizardPage installProjectNameWizardPage;
    private LicenseJWTPage licenseJWTPage;
    private LicenseAgreementPage licenseAgreementPage;
    
    /**
     * Defaults to a fresh install; setUpdateMode sets this flag and installedVersion together.
     */
    private boolean updateMode = false;
    
    private String installedVersion = null;
    /**
     * Written to version.txt and shown as the target version in the update-complete message.
     */
    private final String newVersion = "1.0.4";
    
    public boolean isUpdateMode() {
        return updateMode;
    }

    public String getInstalledVersion() {
        return installedVersion;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public void setUpdateMode(boolean updateMode, String installedVersion) {
        this.updateMode = updateMode;
        // Kept so the update log line and completion message can show old → new.
        this.installedVersion = installedVersion;   // 업데이트 시 버전 보관
    }
    public InstallWizard() {
        setWindowTitle("GomsBook Editor 프로그램 설치");
    }
    
	@Override
	public void addPages() {
        // The addPage order below fixes the Next sequence: language, path, project name, license,
        // agreement.
        langPage = new LanguageSelectionPage("설치 언어 선택");
        installPage = new InstallWizardPage("설치 경로 선택");
        installProjectNameWizardPage = new InstallProjectNameWizardPage("프로그램명 입력");
        licenseJWTPage = new LicenseJWTPage("설치 JWT 입력");
        licenseAgreementPage = new LicenseAgreementPage("설치 동의 선택");
        
		addPage(langPage);
		addPage(installPage);
		addPage(installProjectNameWizardPage);		
		addPage(licenseJWTPage);
		addPage(licenseAgreementPage);
	}

    @Override
    public boolean performFinish() {
    	// Runs first so a bad path or missing license fields stop the finish before any server
    	// call or file write; validate also switches to the offending page.
    	boolean isChecked = validate();
    	if(isChecked == false) {
    		return false;
    	}
        // 1. 사용자가 선택한 언어 저장
    	boolean updateMode = isUpdateMode();
        String selectedLang = langPage.getSelectedLanguageCode();
        // These JVM-wide properties change for the running process; the country is derived as "ko"
        // → KR and any other code → US.
        System.setProperty("user.language", selectedLang);
        System.setProperty("user.country", selectedLang.equals("ko") ? "KR" : "US");
        
        //프로젝트명 추출
        String selectedProjectName = installProjectNameWizardPage.getInstallProjectNameText();

        // 2. 설치 경로
        String installPath = installPage.getInstallPath();

        // 3. 설치 폴더 경로
        File installDirFile = new File(installPath);
        //License 파일 경로
        File licFile = new File(installPath, "gomsbook.lic");
        //버전업그레이드
        if (updateMode) {
            // 업데이트 모드 버전 정보 출력
            System.out.println("UPDATE MODE: " + getInstalledVersion() + " -> " + getNewVersion());
        }

    	// 4-1) 라이선스 키값 만들기
        String licenseKey = licenseJWTPage.getLicenseKey();
        String licenseEmail = licenseJWTPage.getLicenseEmail();
        // The device ID always comes from the current machine, even when key and email are taken
        // from an existing license file.
        String licenseDeviceId = getLicenseDeviceId();
        String licenseProduct = "GOMSBOOK_PRO";

        // 4-2) 업데이트인데 license 입력값이 비었으면 -> 기존 gomsbook.lic에서 읽어오기
        // - 단, 라이선스파일이 존재할 때만
        if (updateMode && (isBlank(licenseKey) || isBlank(licenseEmail))) {
            // Each blank field is filled on its own, e.g. typed key plus blank email keeps the
            // typed key and takes the email from the file; a null parse leaves the values blank
            // for verification.
            if (licFile.exists()) {
                String[] parsed = readExistingLicense(licFile); // RET: key, email, deviceId
                if (parsed != null) {
                    if (isBlank(licenseKey)) licenseKey = parsed[0];
                    if (isBlank(licenseEmail)) licenseEmail = parsed[1];
                    // deviceId는 현재 기기 기준 사용
                }
            }
        }
        
        //4-3) 라이선스 검증 -> 통과, 거부
        int responseVerifyCode = CommonUtil.verifyLicenseFromServer(licenseKey, licenseEmail, licenseDeviceId, licenseProduct);
        //4-4) 검증에 실패한 경우
        if (responseVerifyCode != 200)
        {
        	// Every non-200 code gets this generic message except 302, which is reported as an
        	// expired license.
        	String responseVerifyMessage = "라이선스 검증 실패입니다. 올바른 라이선스를 넣어주세요";
        	if(responseVerifyCode == 302)
        	{
        		responseVerifyMessage = "해당 라이선스가 만료되었습니다.";
        	}
        	MessageDialog.openError(getShell(), "오류", responseVerifyMessage);
        	//라이선스 입력 페이지로 이동 및 설치 실패
            getContainer().showPage(licenseJWTPage);
        	// Returning false keeps the wizard open on the license page so the user can correct
        	// the input.
        	return false;   
        }else {	//라이센스 검증 통과
            System.out.println("라이선스 통과");
        }
        
        //4.라이선스 정보 저장
        try {
            // validate already required an existing directory, so this normally does nothing.
            if (!installDirFile.exists()) {
                installDirFile.mkdirs();
            }
            
            //gomsbook.lic 에 저장함: 키|이메일|device
            String licTxt = licenseKey + "|" + licenseEmail + "|" + licenseDeviceId;
            // Overwrites any previous file with a single "key|email|deviceId" line, the layout
            // readExistingLicense splits on '|'.
            try (FileWriter fw = new FileWriter(licFile, false)) {
                fw.write(licTxt);
            }
        } catch (IOException e) {
            MessageDialog.openError(getShell(), "오류", "라이선스 파일 저장 중 오류가 발생했습니다.");
            return false;
        }

        // 5. Preference 세팅
        if (updateMode == false) {
            // Preferences are written only for a fresh install.
            initPreferenceData(installPath, selectedProjectName);
        } else {
            // 업데이트 모드: 기존 Preference/프로젝트 데이터 마이그레이션/갱신
            migratePreferenceDataIfNeeded(installPath, selectedProjectName, getInstalledVersion(), getNewVersion());
        }
    	
        // Any exception from the unzip step, the progress operation or the status writes ends in
        // the catch below, with its message shown to the user.
        try {
            // 6. 리소스 압축 해제
            initResourcesData(installPath);
            // 7. Progress 실행
            new ProgressMonitorDialog(getShell()).run(true, true, new InstallOperation(installPath, updateMode));
            // 설치 상태 파일 기록
            // - INSTALLED는 설치 완료 상태
            // - UPDATED는 업데이트 적용 완료 상태
            Path installDir = Path.of(installPath);
            // Does nothing when the folder already exists.
            Files.createDirectories(installDir);

            Path statusFile = installDir.resolve("install.status");
            // Records whether this run was an update or a fresh install.
            String status = updateMode ? "UPDATED" : "INSTALLED";
            Files.writeString(statusFile, status, StandardCharsets.UTF_8);

            //버전 정보 파일 저장
            Path versionFile = installDir.resolve("version.txt");
            // Holds only the new version string, replacing the previous content.
            Files.writeString(versionFile, getNewVersion(), StandardCharsets.UTF_8);
            
        	// 8. 설치가 끝났다면 프로젝트 열기
            EpubBuildUtil.openProject(installPath, selectedProjectName);
            // 9. 안내 메시지
            if (updateMode) {
                // Update message, e.g. "(1.0.3 → 1.0.4)" when the installed version was 1.0.3.
                MessageDialog.openInformation(
                    getShell(),
                    "업데이트 완료",
                    "업데이트가 성공적으로 완료되었습니다. (" + getInstalledVersion() + " → " + getNewVersion() + ")"
                );
            } else {
                MessageDialog.openInformation(
                    getShell(),
                    "설치 완료",
                    "설치가 성공적으로 완료되었습니다."
                );
            }
            // Only this path returns true and lets the wizard close.
            return true;

        } catch (Exception e) {
            MessageDialog.openError(
                getShell(),
                "오류",
                "설치 중 오류 발생: " + e.getMessage()
            );
            // Keeps the wizard open; files written before the exception stay in place.
            return false;
        }

    }
    
    private String getLicenseDeviceId() {
    	 // Delegates entirely to CommonUtil.
    	 String ret = CommonUtil.getDeviceId();
    	 return ret;
	}
    
	/**
	 * Finish stays disabled until every page reports complete and the agreement box is checked.
	 */
	@Override
	public boolean canFinish() {
	    if (!super.canFinish()) return false;
	    if (!licenseAgreementPage.isAgreed()) return false;
	    return true;
	}
	
	/**
	 * Checks run in order and stop at the first failure, which shows an error and moves to the
	 * page to fix. The path must exist, be a directory and be writable. In update mode, a blank
	 * key or email passes only when the license file is already in the folder. In install mode,
	 * key and email are both required.
	 */
	private boolean validate() {
		String installPath = installPage.getInstallPath();
		if(installPath == null || installPath.isBlank()) {
			showError("설치 경로를 입력하세요.");
			getContainer().showPage(installPage);
			return false;
		}else {
			// 존재하고 쓰기 가능한 폴더여야 함
			Path path = Path.of(installPath);
			// E.g. a path naming a regular file fails the directory check even though it exists.
			if(!Files.exists(path) || !Files.isDirectory(path) || !Files.isWritable(path)) {
				showError("유효한 설치 경로를 입력하세요.");	//messsageBox
				getContainer().showPage(installPage);   //페이지 이동
				return false;
			}
		}
		
		if (isUpdateMode()) {
		    // 업데이트 모드: 기존 gomsbook.lic이 없으면 라이선스 입력을 요구
		    File licFile = new File(installPath, "gomsbook.lic");
		    String licenseKey = licenseJWTPage.getLicenseKey();
		    String licenseEmail = licenseJWTPage.getLicenseEmail();
		    
		    // 키/이메일 중 하나라도 비었고 기존 파일도 없는 경우 오류
		    if (((licenseKey == null || licenseKey.isBlank())
		    	    || (licenseEmail == null || licenseEmail.isBlank()))
		    	    && !licFile.exists()) {
			    // Example: update with the email blank and no license file in the folder lands
			    // here; with the file present it passes and performFinish fills the email from it.
			    showError("업데이트를 위해 라이선스 입력 또는 기존 라이선스 파일(gomsbook.lic)이 필요합니다.");
			    getContainer().showPage(licenseJWTPage);
			    return false;
		    }
		    
		}else {
			//라이선스 키값이 반드시 존재해야함
			String licenseKey = licenseJWTPage.getLicenseKey();
			String licenseEmail = licenseJWTPage.getLicenseEmail();
			if (licenseKey == null || licenseKey.isBlank()) {
			    showError("라이선스의 키를 입력하세요.");
			    getContainer().showPage(licenseJWTPage);
			    return false;
			}
	        // 라이선스 이메일 필수
	        if (licenseEmail == null || licenseEmail.isBlank()) {
	            showError("라이선스의 검증 이메일을 입력하세요.");
	            getContainer().showPage(licenseJWTPage);
	            return false;
	        }
		}
		
		return true;
	} 
	
    /**
     * Static, so it can be called without a wizard instance; it parents the dialog on whatever
     * shell is active on the default display.
     */
    public static void showError(String message) {
        Display display = Display.getDefault();
        Shell shell = display.getActiveShell();
        MessageDialog.openError(shell, "오류", message);
    }
	
    // Preference Data
	private void initPreferenceData(String projectPath, String projectName) {
	    // Preference node named after the plugin ID; the keys below hold the project name and
	    // install folder.
	    Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
	    // 키-값 저장
	    prefs.put("ebook_project_name", projectName);  		//프로젝트명
	    prefs.put("ebook_project_folder", projectPath);		//설치 경로
	    
	    // flush로 바로 저장 보장
	    try {
	        // Persists the values at once; a flush failure is only printed and installation
	        // continues.
	        prefs.flush();
	    } catch (BackingStoreException e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Both archives must be bundle entries; if either is missing an error is shown and nothing is
	 * unpacked, but performFinish still carries on. Bundle URLs are turned into local file URLs
	 * with FileLocator before opening. The resource archive goes to
	 * EpubBuildUtil.getProjectFullPath() and the EpubCheck archive to
	 * EpubBuildUtil.getProjectPath().
	 */
	private void initResourcesData(String projectPath) {
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		URL zipResourceUrl  = bundle.getEntry("resources/resource.zip");
		if (zipResourceUrl == null) {
			MessageDialog.openError(getShell(), "오류", "번들에 Resource ZIP 파일이 없습니다.");
			return;
		}
		URL zipEpubCheckUrl  = bundle.getEntry("resources/epubcheck-5.2.1.zip");
		if (zipEpubCheckUrl == null) {
			MessageDialog.openError(getShell(), "오류", "번들에 EpubCheck ZIP 파일이 없습니다.");
			return;
		}
		
		// 로컬 파일로 접근
		URL fileResoureUrl = null;
		URL fileEpubCheckUrl = null;
		
    	try {
			fileResoureUrl = FileLocator.toFileURL(zipResourceUrl);
		} catch (IOException e) {
			e.printStackTrace();
		}
    	try {
			fileEpubCheckUrl = FileLocator.toFileURL(zipEpubCheckUrl);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		File zipResourceFile = new File(fileResoureUrl.getPath());
		File zipEpubCheckFile = new File(fileEpubCheckUrl.getPath());
		
		String descResourcePath = EpubBuildUtil.getProjectFullPath();	//리소스파일 대상 경로
		String descProjectPath = EpubBuildUtil.getProjectPath(); 	//EpubCheck 대상 경로
		
		resourceData(zipResourceFile, descResourcePath);
		resourceData(zipEpubCheckFile, descProjectPath);

	}
	
	
	/**
	 * Converts both paths to absolute form and uses the wizard shell as the parent of any conflict
	 * dialog.
	 */
	private void resourceData(File zipResourceFile, String descPath) {
		System.out.println("descPath : " + descPath);
	    File destDir = new File(descPath);
	    unzip(zipResourceFile.getAbsolutePath(), destDir.getAbsolutePath(), getShell());
	}
	
	
	
	
	/**
	 * Streams entries in archive order, creating directories and copying files through a 4096-byte
	 * buffer. When a target file already exists, the user chooses overwrite, skip, overwrite all,
	 * skip all or cancel. The "all" choices last only for this archive, so the second archive asks
	 * again.
	 */
	private void unzip(String zipFilePath, String destDir, Shell shell) {
	    byte[] buffer = new byte[4096];

	    try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath))) {
	        ZipEntry zipEntry;

	        // 상태를 기억하기 위한 변수
	        boolean[] overwriteAll = {false};
	        // One-element arrays hold the sticky overwrite-all and skip-all choices across loop
	        // iterations.
	        boolean[] skipAll = {false};

	        while ((zipEntry = zis.getNextEntry()) != null) {

	            // Each entry name is resolved relative to the destination folder.
	            File newFile = new File(destDir, zipEntry.getName());

	            // 1. 폴더인 경우 생성하고 넘어감
	            if (zipEntry.isDirectory()) {
	                newFile.mkdirs();
	                continue;
	            }

	            // 2. 부모 디렉토리 생성 (폴더가 없으면 에러가 나므로 필수)
	            new File(newFile.getParent()).mkdirs();

	            // 3. 파일이 이미 존재하는 경우 사용자 확인
	            if (newFile.exists()) {
	                // 3-1. '전체 건너뛰기' 상태라면 현재 파일은 건너뜀
	                if (skipAll[0]) {
	                    // zipEntry 처리 넘어가고 다음 파일
	                    continue;
	                }

	                // 3-2. '전체 덮어쓰기' 상태가 아니라면 사용자에게 물어봄
	                if (!overwriteAll[0]) {
	                    String[] options = {
	                        "덮어쓰기",       // 0
	                        "건너뛰기",       // 1
	                        "모두 덮어쓰기",  // 2
	                        "모두 건너뛰기",  // 3
	                        "취소"           // 4
	                    };

	                    MessageDialog dialog = new MessageDialog(
	                        shell,
	                        "파일 충돌",
	                        null,
	                        "파일이 이미 존재합니다:\n" + newFile.getName() + "\n어떻게 처리하시겠습니까?",
	                        MessageDialog.QUESTION,
	                        options,
	                        0 // 기본값: 덮어쓰기
	                    );

	                    // The returned index matches the options array; any other result ends
	                    // extraction.
	                    int result = dialog.open();

	                    // 사용자가 창을 닫거나 '취소' 누름
	                    switch (result) {
	                        case 0: // 덮어쓰기
	                            // 그냥 아래로 흐름 내려가서 덮어씌움
	                            break;
	                        case 1: // 건너뛰기
	                            // Skips this entry without reading its data; getNextEntry then
	                            // moves past it.
	                            continue; // 다음 항목으로
	                        case 2: // 모두 덮어쓰기
	                            overwriteAll[0] = true;
	                            break;
	                        case 3: // 모두 건너뛰기
	                            skipAll[0] = true;
	                            continue; // 건너뜀
	                        default: // 취소 또는 dialog가 닫혔을 때
	                            // Returns without an exception, so performFinish goes on to the
	                            // next step with the remaining entries unextracted.
	                            return; // unzip 메서드 즉시 종료
	                    }
	                }
	            }

	            // 4. 실제 파일 쓰기 작업 (여기서 예외가 발생하면 catch 블록으로 이동)
	            try (FileOutputStream fos = new FileOutputStream(newFile)) {
	                int len;
	                // read returns -1 at the end of the current entry, so each copy stops at the
	                // entry boundary.
	                while ((len = zis.read(buffer)) > 0) {
	                    fos.write(buffer, 0, len);
	                }
	            }

	            // Closes the current entry before getNextEntry reads the next header.
	            zis.closeEntry();
	        }

	    } catch (IOException e) {
	        // Wrapped as an unchecked exception; performFinish's general catch reports it.
	        throw new UncheckedIOException(e);
	    }
	}
	
    private static boolean isBlank(String s) {
        // Whitespace-only strings also count as blank.
        return s == null || s.trim().isEmpty();
    }

    // gomsbook.lic 에서 "키|이메일|deviceId" 읽기
    private static String[] readExistingLicense(File licFile) {
        try {
            String txt = Files.readString(licFile.toPath(), StandardCharsets.UTF_8).trim();
            if (txt.isEmpty()) return null;

            String[] parts = txt.split("\\|");
            if (parts.length < 2) return null;

            String key = parts[0].trim();
            String email = parts[1].trim();
            String deviceId = (parts.length >= 3) ? parts[2].trim() : "";

            return new String[]{key, email, deviceId};
        } catch (Exception e) {
            return null;
        }
    }
    
	private void migratePreferenceDataIfNeeded(String installPath, String projectName,
            String fromVer, String toVer) {
	}
	
}
