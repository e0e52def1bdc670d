/*
 * Extends the Eclipse 4 application launcher to show an image splash with a progress bar and a
 * message line while the workbench starts. It also runs `ollama stop` when a workspace project
 * closes. start creates the Display and the splash, registers this instance with SplashManager so
 * setProgress and setMessage can be driven from elsewhere, and then runs the normal E4 startup.
 * Once the workbench exists, the splash is closed on the UI thread and a PRE_CLOSE listener is
 * attached; stop detaches it. closeSplash is reached from both paths and ignores an already
 * disposed shell.
 */
package kr.co.galnetra.epub.solution.lifecycle;

import java.io.IOException;

import kr.co.galnetra.epub.managers.SplashManager;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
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
	 * The splash widgets exist only until closeSplash disposes the shell; the setters check
	 * isDisposed, so later calls are ignored.
	 */
	private Shell splashShell;
	private ProgressBar progressBar;
	private Label messageLabel;

	@Override
	public Object start(IApplicationContext applicationContext) throws Exception {
		System.out.println("🟢 EpubE4Application started");
		Display display = new Display();
		// The splash is opened before super.start, so it is visible during the whole workbench
		// startup.
		createSplash(display);

		// This must come after createSplash, or progress and message calls would find null widgets
		// and do nothing.
		SplashManager.getInstance().setSplashApp(this);

		// This blocks until the workbench exits. Closing the splash again afterwards does nothing,
		// and disposing the display is skipped if it is already disposed.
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
		// 생애주기(설치 마법사, 라이선스 확인)가 끝난 뒤, 워크벤치 창이 뜨면 스플래시를 닫고 리스너를 건다
		display.asyncExec(() -> {
			closeSplash();
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			// PRE_CLOSE events arrive before a project is closed, while its resources are still
			// reachable.
			workspace.addResourceChangeListener(closeListener, IResourceChangeEvent.PRE_CLOSE);
		});
		return workbench;
	}

	private void createSplash(Display display) {
		// ON_TOP and NO_TRIM give a borderless window kept above others, sized to the image.
		splashShell = new Shell(display, SWT.ON_TOP | SWT.NO_TRIM);
		Image splashImage = new Image(display, this.getClass().getClassLoader()
				.getResourceAsStream("splash.png"));

		int width = splashImage.getBounds().width;
		int height = splashImage.getBounds().height;

		splashShell.setSize(width, height);
		Label splashLabel = new Label(splashShell, SWT.NONE);
		splashLabel.setImage(splashImage);
		splashLabel.setBounds(0, 0, width, height);

		progressBar = new ProgressBar(splashShell, SWT.NONE);
		// Both widgets sit near the bottom of the image with a 10 px side margin. For a 600x400
		// image, the message label is at y=330 and the bar at y=360, each 580 wide and 20 tall.
		progressBar.setBounds(10, height - 40, width - 20, 20);

		messageLabel = new Label(splashShell, SWT.NONE);
		messageLabel.setBounds(10, height - 70, width - 20, 20);

		splashShell.open();
	}

	public void setProgress(int value) {
		if (progressBar != null && !progressBar.isDisposed()) {
			progressBar.setSelection(value);
			// update() repaints at once, because during startup the UI thread may not be
			// dispatching paint events.
			splashShell.update();
		}
	}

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
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		workspace.removeResourceChangeListener(closeListener);

		System.out.println("🔻 EpubE4Application stopped");
		super.stop();
	}

	/**
	 * The listener is created with the instance, so the registration in createE4Workbench and the
	 * removal in stop refer to the same object.
	 */
	private final IResourceChangeListener closeListener = new IResourceChangeListener() {
		@Override
		public void resourceChanged(IResourceChangeEvent event) {
			if (event.getType() == IResourceChangeEvent.PRE_CLOSE) {
				IResource resource = event.getResource();
				// Only project resources trigger the stop; here the event resource is the project
				// being closed.
				if (resource instanceof IProject project) {
					System.out.println("🔴 Project is closing: " + project.getName());
					stopOllama();
				}
			}
		}
	};


	/**
	 * Runs synchronously on the notifying thread and waits until the command ends; failures are
	 * only printed.
	 */
	private void stopOllama() {
		try {
			ProcessBuilder pb = new ProcessBuilder("ollama", "stop");
			pb.redirectErrorStream(true); // 에러 스트림도 포함
			Process process = pb.start();

			// 종료될 때까지 대기 (블로킹)
			int exitCode = process.waitFor();

			System.out.println("✅ Ollama stopped. Exit code: " + exitCode);
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}
}
