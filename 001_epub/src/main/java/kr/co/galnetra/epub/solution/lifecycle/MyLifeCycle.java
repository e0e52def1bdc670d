/*
 * Holds the lifecycle hooks run by the Eclipse 4 workbench at startup: they apply the dark theme
 * and choose between first-time installation and a license check. postContextCreate looks for an
 * install.status marker under the configured project folder. Without the marker, the Java version
 * is checked and the install wizard runs; with it, the license file is verified against a server.
 * Cancelling the wizard or failing the license disposes the injected context. A static text-folder
 * watcher can be registered once per run, through a workspace listener that reacts when a project
 * opens.
 */
package kr.co.galnetra.epub.solution.lifecycle;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import kr.co.galnetra.epub.solution.preferences.EpubPreferenceManager;
import kr.co.galnetra.epub.solution.utils.CommonUtil;
import kr.co.galnetra.epub.solution.utils.EpubDialogUtil;
import kr.co.galnetra.epub.solution.watcher.TextFolderChangeWatcher;
import kr.co.galnetra.epub.solution.wizard.InstallWizard;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.Preferences;

public class MyLifeCycle {

	/**
	 * This field is static, so every instance shares one watcher, and tryRegisterTextWatcher sets
	 * it at most once.
	 */
	private static TextFolderChangeWatcher textFolderWatcher;

	@PostContextCreate
	public void afterContext(IEclipseContext ctx, Display display) {
		// 다크 테마 적용
		display.asyncExec(() -> {
			// This is queued to the UI thread; the engine is looked up when the task runs, and the
			// step is skipped if there is none.
			IThemeEngine engine = ctx.get(IThemeEngine.class);
			if (engine != null) {
				// The true flag persists this theme as the chosen one.
				engine.setTheme("org.eclipse.e4.ui.css.theme.e4_dark", true);
			}
		});
	}

	@PostConstruct
    public void postContextCreate(IEclipseContext ctx, Display display) {
        
    	// The active shell is used as the dialog parent; without one, a new top-level shell is
    	// created.
    	Shell shell = Display.getDefault().getActiveShell();
		if(shell == null) {
			shell = new Shell(Display.getDefault());
		}
    			
        if(!isAlreadyInstalled()) {    	
    			
        	// JDK 23 이상 확인
    		checkJdk23OrExit();
        	
			WizardDialog dialog = new WizardDialog(shell, new InstallWizard());
			// This blocks until the wizard closes; only OK counts as installed, and any other
			// result disposes the context.
			int result = dialog.open();
			if (result == Window.OK) {
				System.out.println("설치 완료");
			}else {				
				ctx.dispose();
			}
        	
        }else {
        	System.out.println("MyLifeCycle > 이미 설치됨");
        		// This runs only when the marker exists; a non-200 verification shows a message,
        		// and its callback disposes the context.
        		checkLicense(ctx, shell);
        }
    }

	/**
	 * Listens to POST_CHANGE deltas and registers the text watcher for a project whose OPEN flag
	 * changed and which is now open.
	 */
	private void hookProjectOpenListener(IEclipseContext ctx) {
	    var ws = ResourcesPlugin.getWorkspace();

	    // 프로젝트 열림 이벤트 수신
	    ws.addResourceChangeListener(event -> {
	        if (event.getType() != IResourceChangeEvent.POST_CHANGE) return;
	        IResourceDelta delta = event.getDelta();
	        if (delta == null) return;
	        try {
	            delta.accept(d -> {
	                IResource r = d.getResource();
	                if (r instanceof IProject proj) {
	                    // The OPEN flag is set on both open and close, so isOpen() selects
	                    // opening; returning false stops the visitor from descending into that
	                    // project.
	                    if ((d.getFlags() & IResourceDelta.OPEN) != 0 && proj.isOpen()) {
	                        tryRegisterTextWatcher(proj);
	                        return false;
	                    }
	                }
	                // Returning true keeps visiting children, which is how projects below the
	                // workspace root are reached.
	                return true;
	            });
	        } catch (CoreException e) { e.printStackTrace(); }
	    });
	}

	/**
	 * synchronized plus the null check registers only one watcher, even if several events arrive;
	 * a project without OEBPS/Text is skipped and can be tried again on a later open.
	 */
	private synchronized void tryRegisterTextWatcher(IProject project) {
	    if (textFolderWatcher != null) return; // 중복 방지
	    IFolder textFolder = project.getFolder("OEBPS/Text");
	    if (!textFolder.exists()) return;

	    IPath textPath = textFolder.getFullPath();
	    textFolderWatcher = new TextFolderChangeWatcher(project, textPath);
	    textFolderWatcher.start();

	    System.out.println("[Watcher] Text 폴더 변화 감지 등록 완료: " + project.getName());
	}
	
	private boolean isAlreadyInstalled() {
		Path installPath = loadInstallPathFromPreferences();
		return Files.exists(installPath.resolve("install.status"));
	}

	private Path loadInstallPathFromPreferences() {
		// A stored preference value takes priority; the fixed path is used when none was ever
		// saved.
		Path installPath = Path.of("C:\\1004.GomsBook\\01.EPub");
		Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");

		// 설치 완료 후 저장된 값
		String pProjectPath = prefs.get("ebook_project_folder", "C:\\1004.GomsBook\\01.EPub");
		if (pProjectPath != null) {
			installPath = Path.of(pProjectPath);
		}

		return installPath;
	}
	
	/**
	 * Reads gomsbook.lic from the project folder in the form key|email|deviceId; for example,
	 * "A|B|C" gives key A, email B and device C, sent with a fixed product ID.
	 */
	private void checkLicense(IEclipseContext context, Shell shell) {
		
		String installPath = EpubPreferenceManager.getInstance().getProjectPath();
		File licFile = new File(installPath, "gomsbook.lic");
		
		String licenseText = null;
		try {
			licenseText = Files.readString(licFile.toPath());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		System.out.println("lic : " + licenseText);
    	
    	String[] licArray = licenseText.split("\\|");
    	
    	System.out.println("lic len : " + licArray.length);
    	String licenseKey = licArray[0];
    	String licenseEmail = licArray[1];
    	String licenseDeviceId = licArray[2];
    	String licenseProductId = "GOMSBOOK_PRO";
    	
    	// 200 accepts the license. 302 to 305 select messages for expiry or an email, device or
    	// product mismatch; any other code shows the generic message.
    	int responseVerifyCode = CommonUtil.verifyLicenseFromServer(licenseKey, licenseEmail, licenseDeviceId, licenseProductId);
    	System.out.println("responseVerifyCode : " + responseVerifyCode);
    	if(responseVerifyCode != 200) {
    		String responseVerifyMessage = "라이선스 검증 실패입니다. 올바른 라이선스를 넣어주세요";
    		if(responseVerifyCode == 302) {
        		responseVerifyMessage = "해당 라이선스가 만료되었습니다.";
        	}else if(responseVerifyCode == 303) {
        		responseVerifyMessage = "해당 라이선스의 이메일이 틀립니다.";
        	}else if(responseVerifyCode == 304) {
        		responseVerifyMessage = "해당 라이선스의 디바이스값이 틀립니다.";
        	}else if(responseVerifyCode == 305) {
        		responseVerifyMessage = "해당 라이선스의 제품값이 틀립니다.";
        	}
    		
    		// The context is not disposed here directly but inside the callback handed to the
    		// dialog utility.
    		EpubDialogUtil.showMessageBoxAndCallback(shell, responseVerifyMessage, new EpubDialogUtil.MessageCallback() {
    			@Override
    			public void callback() {
					context.dispose();
				}
    		});
    	}
	}

	
	
	private void checkJdk23OrExit() {
		int major = getJavaMajor();
		if (major >= 23) return;

		Display display = Display.getDefault();
		// A temporary parent shell for the message box, disposed before the exit.
		Shell shell = new Shell(display);

		MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
		messageBox.setText("실행 오류");
		messageBox.setMessage(
			"GomsBookEditor는 JDK 23 이상이 필요합니다.\n" +
			"현재 Java 버전: " + System.getProperty("java.version") + "\n" +
			"Java Home: " + System.getProperty("java.home")
		);
		messageBox.open();

		shell.dispose();
		// Status 1 ends the JVM at once, skipping the normal workbench shutdown.
		System.exit(1); // 즉시 종료
	}

	/**
	 * Takes the text before the first dot: "23.0.1" gives 23, and "1.8.0_202" gives 1, which is
	 * still below 23. Only a non-numeric start such as "23-ea" falls back to
	 * java.specification.version, whose double value is truncated ("23" gives 23).
	 */
	private int getJavaMajor() {
		String version = System.getProperty("java.version"); // 예: "23" 또는 "1.8.0_202"
		String[] parts = version.split("\\.");
		try {
			// "23" or "17"
			return Integer.parseInt(parts[0]);
		} catch (Exception e) {
			// "1.8" 형식일 수도 있음
			String spec = System.getProperty("java.specification.version"); // "1.8", "17", "23"
			return (int) Double.parseDouble(spec);
		}
	}
	
	
}
