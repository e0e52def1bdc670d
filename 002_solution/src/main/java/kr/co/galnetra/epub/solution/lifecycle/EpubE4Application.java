/*
 * Extends the E4 application start-up to show a splash window with a progress bar and a message
 * line while the workbench is created. start builds its own Display and the splash, registers
 * itself with SplashManager so other code can call setProgress and setMessage, then runs the
 * normal start. createE4Workbench queues a task that closes the splash once the event loop runs
 * and adds a PRE_CLOSE listener that runs an external stop command. stop removes that listener.
 */
package kr.co.galnetra.epub.solution.lifecycle;

import java.io.IOException;

import kr.co.galnetra.epub.managers.SplashManager;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.e4.ui.internal.workbench.E4Workbench;
import org.eclipse.e4.ui.internal.workbench.swt.E4Application;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class EpubE4Application extends E4Application {
	/**
	 * Set by createSplash; null before it runs and disposed after closeSplash, which is why every
	 * user checks both conditions.
	 */
	private Shell splashShell;
    private ProgressBar progressBar;
    private Label messageLabel;

    @Override
    public Object start(IApplicationContext applicationContext) throws Exception {
        System.out.println("🟢 EpubE4Application started");

        // 스플래시 화면 표시
        Display display = new Display();
        // The splash is shown before super.start, which blocks until the workbench exits; the
        // closeSplash call after it only matters when the queued close in createE4Workbench never
        // ran.
        createSplash(display);

        // 실제 애플리케이션 초기화
        SplashManager.getInstance().setSplashApp(this);

        Object result = super.start(applicationContext);

        closeSplash();

        if (!display.isDisposed()) {
            display.dispose();
        }

        return result;
    }

    @Override
    public E4Workbench createE4Workbench(IApplicationContext applicationContext, Display display) {
        E4Workbench workbench = super.createE4Workbench(applicationContext, display);

        // 생애주기(설치 마법사, 라이선스 확인)가 끝난 뒤, 워크벤치 창이 뜨면(이벤트 루프 시작 시) 스플래시 닫기
        display.asyncExec(() -> {
            // asyncExec defers this until the event loop is running, so the splash stays up
            // through lifecycle dialogs and the listener is added only once the workbench window
            // is up.
            closeSplash();

            // 워크스페이스 프로젝트 변경 감지 -> 프로젝트를 닫으면 ollama 를 종료 시키다.
            ResourcesPlugin.getWorkspace().addResourceChangeListener(closeListener, IResourceChangeEvent.PRE_CLOSE);
        });
        return workbench;
    }

    private void createSplash(Display display) {
        splashShell = new Shell(display, SWT.NO_TRIM | SWT.ON_TOP);
        // The image size sets the shell size; e.g. a 500x300 image puts the bar at y=260 and the
        // label at y=230, both 480 wide with 10 pixels of margin.
        Image splashImage = new Image(display, getClass().getClassLoader().getResourceAsStream("splash.png"));
        int width = splashImage.getBounds().width;
        int height = splashImage.getBounds().height;
        splashShell.setSize(width, height);

        Label canvas = new Label(splashShell, SWT.NONE);
        canvas.setImage(splashImage);
        canvas.setBounds(0, 0, width, height);

        // 진행바 추가
        progressBar = new ProgressBar(splashShell, SWT.NONE);
        progressBar.setBounds(10, height - 40, width - 20, 20);
        
        messageLabel = new Label(splashShell, SWT.NONE);
        messageLabel.setBounds(10, height - 70, width - 20, 20);

        splashShell.open();
    }
    
    /** 외부에서 진행률 업데이트 **/
    public void setProgress(int percent) {
        // update() repaints at once, because the caller may keep the UI thread busy before the
        // event loop can process paint events.
        if (progressBar != null && !progressBar.isDisposed()) {
        	progressBar.setSelection(percent);
        	splashShell.update();
        }
    }
    
    /** 진행 메시지 업데이트 **/
    public void setMessage(String message) {
        if (messageLabel != null && !messageLabel.isDisposed()) {
        	messageLabel.setText(message);
        	splashShell.update();
        }
    }

	private void closeSplash() {
        if (splashShell != null && !splashShell.isDisposed()) {
        	splashShell.dispose();
        }
    }
    
    @Override
    public void stop() {
    	// 리소스 리스너 제거
    	ResourcesPlugin.getWorkspace().removeResourceChangeListener(closeListener);

    	System.out.println("🔻 EpubE4Application stopped");
        super.stop();
    }
    
    /**
     * Created once with the instance, so stop removes the same object that createE4Workbench
     * added.
     */
    private final IResourceChangeListener closeListener = new IResourceChangeListener() {
        @Override
        public void resourceChanged(IResourceChangeEvent event) {
            if (event.getType() == IResourceChangeEvent.PRE_CLOSE) {
                // 프로젝트 닫기 직전에 호출됨
                IResource resource = event.getResource();
                // For PRE_CLOSE the event resource is the project being closed; other resource
                // types are ignored.
                if (resource instanceof IProject project) {
                    System.out.println("🔴 Project is closing: " + project.getName());
                    stopOllama();
                }
            }
        }
    };
    
    private void stopOllama() {
        try {
            ProcessBuilder pb = new ProcessBuilder("ollama", "stop");
            pb.redirectErrorStream(true);
            Process process = pb.start();
            // redirectErrorStream merges stderr into stdout; waitFor blocks the thread delivering
            // the resource event until the process exits, and an InterruptedException is only
            // printed.
            int exitCode = process.waitFor();
            System.out.println("✅ Ollama stopped. Exit code: " + exitCode);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }
}
