/*
 * Collects an install folder and, when Next is pressed, decides whether this is a new install, an
 * update or a same-version reinstall before the wizard moves on. Typing in the path field or
 * picking a folder turns page completion on and off. On Next, UpdateDetector reads version.txt
 * from the folder and VersionUtil compares it with the wizard's new version. The resulting
 * InstallMode picks a dialog and what is passed to InstallWizard.setUpdateMode. Returning this
 * page from getNextPage keeps the user where they are.
 */
package kr.co.galnetra.epub.solution.wizard;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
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
	
    enum InstallMode {
        NEW,           // 신규 설치
        UPDATE,        // 기존 설치본 업데이트
        SAME_VERSION   // 동일 버전
    }
	
	public InstallWizardPage(String pageName) {
		super(pageName);
		setTitle("설치 경로 지정");
        setDescription("설치할 폴더를 선택하세요.");
    }

	@Override
	public void createPageContent(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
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
            if (selected != null) {
                installPathText.setText(selected);
            }
        });

        // Fires on every text change, including setText from the browse dialog, so picking a
        // folder also clears the error and enables Next.
        installPathText.addModifyListener(e -> {
        	String value = installPathText.getText().trim();
        	if (value.isEmpty()) {
        		setErrorMessage("프로그램 설치경로를 입력해주세요.");
            	setPageComplete(false);  // [안내] 아무것도 없으면 Off
        	} else {
        		setErrorMessage(null);   // [안내] 빈 칸 오류 메시지 제거
            	setPageComplete(true);  // 버튼 활성화
        	}
        });
        
        setBannerImage(container, "resources/ad_banner_1280.jpg");       
        setPageComplete(false);  // 처음엔 Next버튼 비활성화
    }

	/**
	 * Returns the raw text without trimming; getNextPage only rejects blank values, so surrounding
	 * spaces reach UpdateDetector.
	 */
	public String getInstallPath() {
        return installPathText.getText();
    }
	
	// 버튼 갱신(글자 입력마다)은 getNextPage()를 부르지 않음: 설치 모드 확인 창은 Next 를 누를 때만 뜬다
	@Override
	public boolean canFlipToNextPage() {
		return isPageComplete();
	}

	@Override
	public IWizardPage getNextPage() {
	    IWizard wizard = getWizard();
	    // If the page is hosted by any other wizard, the install mode cannot be recorded, so it
	    // shows an error and stays on this page.
	    if (!(wizard instanceof InstallWizard)) {
	        MessageDialog.openError(getShell(), "오류", "InstallWizard를 찾을 수 없습니다.");
	        return this;
	    }
	    InstallWizard installWizard = (InstallWizard) wizard;

	    String installPath = getInstallPath();
	    if (installPath == null || installPath.isBlank()) {
	        setErrorMessage("프로그램 설치경로를 입력해주세요.");
	        setPageComplete(false);
	        return this;
	    }

	    // ───────── 설치 모드 감지 ─────────
	    UpdateDetectResult r = UpdateDetector.detect(installPath, installWizard.getNewVersion());

	    // installedVersion may be "unknown" here when version.txt existed but was empty or
	    // unreadable.
	    if (r.mode == InstallMode.UPDATE) {
	        installWizard.setUpdateMode(true, r.installedVersion);
	        MessageDialog.openInformation(
	            getShell(),
	            "업데이트 감지",
	            "기존에 설치된 GomsBook Editor " + r.installedVersion + "이(가) 발견되었습니다.\n" +
	            "버전 " + installWizard.getNewVersion() + "으로 업데이트를 진행합니다."
	        );

	    } else if (r.mode == InstallMode.SAME_VERSION) {
	        boolean reinstall = MessageDialog.openQuestion(
	            getShell(),
	            "이미 최신 버전",
	            "현재 경로에 GomsBook Editor " + r.installedVersion + "이(가) 이미 설치되어 있습니다.\n" +
	            "동일 버전으로 재설치하시겠습니까?"
	        );
	        if (!reinstall) {
	            return this; // 다음 페이지로 가지 않음
	        }
	        // A confirmed reinstall is not an update, but the installed version string is still
	        // handed to the wizard.
	        installWizard.setUpdateMode(false, r.installedVersion);

	    } else { // NEW
	        // This branch also covers a folder holding a higher version, and that version string
	        // is dropped. For example, installed 2.0 against new 1.5 gives a positive result, so
	        // the mode is NEW and the wizard gets null.
	        installWizard.setUpdateMode(false, null);
	    }

	    // ───────── 정상 진행 (UPDATE / NEW / SAME_VERSION(재설치 승인) 모두 여기로) ─────────
	    return super.getNextPage();
	}
	
	static class UpdateDetector {

	    /**
	     * A missing folder or missing version.txt means NEW. An empty or unreadable file means
	     * UPDATE with "unknown". Otherwise the sign of VersionUtil.compare selects UPDATE,
	     * SAME_VERSION or NEW.
	     */
	    static UpdateDetectResult detect(String installPath, String newVersion) {
	        File dir = new File(installPath);
	        File versionFile = new File(dir, "version.txt");

	        // 설치 폴더/정보가 없으면 신규 설치
	        if (!dir.exists() || !versionFile.exists()) {
	            return new UpdateDetectResult(InstallMode.NEW, null);
	        }

	        // 설치된 버전 읽기
	        String installed = readTrim(versionFile);
	        if (installed == null || installed.isBlank()) {
	            // version.txt가 깨졌거나 빈 파일 => 과거 설치로 간주, 업데이트 흐름으로
	            return new UpdateDetectResult(InstallMode.UPDATE, "unknown");
	        }

	        int cmp = VersionUtil.compare(installed, newVersion);
	        if (cmp < 0) {
	            // 설치본 < 새 버전  => 업데이트
	            return new UpdateDetectResult(InstallMode.UPDATE, installed);
	        } else if (cmp == 0) {
	            // 설치본 == 새 버전
	            return new UpdateDetectResult(InstallMode.SAME_VERSION, installed);
	        } else {
	            // 설치본 > 새 버전  => 신규 설치로 취급
	            return new UpdateDetectResult(InstallMode.NEW, installed);
	        }
	    }

	    /**
	     * Any read failure becomes null, which detect treats the same as an empty file.
	     */
	    private static String readTrim(File f) {
	        try {
	            return Files.readString(f.toPath()).trim();
	        } catch (Exception e) {
	            return null;
	        }
	    }
	}
	
	static class UpdateDetectResult {
	    final InstallMode mode;
	    final String installedVersion; // NEW일 때는 null 또는 설치된 상위 버전

	    UpdateDetectResult(InstallMode mode, String installedVersion) {
	        this.mode = mode;
	        this.installedVersion = installedVersion;
	    }
	}
	
	static class VersionUtil {
	    /**
	     * version1 < version2 => 음수
	     * version1 == version2 => 0
	     * version1 > version2 => 양수
	     */
	    static int compare(String v1, String v2) {
	        // A null version counts as "0", so null equals "0.0".
	        if (v1 == null) v1 = "0";
	        if (v2 == null) v2 = "0";
	        String[] p1 = v1.split("\\.");
	        String[] p2 = v2.split("\\.");
	        // Missing trailing segments count as 0, so "1.2" equals "1.2.0".
	        int len = Math.max(p1.length, p2.length);
	        for (int i = 0; i < len; i++) {
	            int n1 = (i < p1.length) ? parseIntSafe(p1[i]) : 0;
	            int n2 = (i < p2.length) ? parseIntSafe(p2[i]) : 0;
	            // Segments compare as numbers, not text. compare("1.2","1.10") reaches 2 against
	            // 10 and returns -8, so 1.10 is newer.
	            if (n1 != n2) return n1 - n2;
	        }
	        return 0;
	    }

	    static int parseIntSafe(String s) {
	        // A segment that is not a plain integer counts as 0. "3-beta" fails to parse, so
	        // "1.3-beta" compares equal to "1.0".
	        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
	    }
	}

}
