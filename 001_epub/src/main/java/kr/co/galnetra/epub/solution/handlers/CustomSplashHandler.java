/*
 * Shows a splash screen with a progress bar and a message label at fixed pixel offsets. A
 * background thread then raises the progress from 0 to 100 in steps of 10, one step every 200 ms,
 * and posts each update to the UI thread. The progress is timed and is not tied to real startup
 * work.
 */
package kr.co.galnetra.epub.solution.handlers;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.splash.AbstractSplashHandler;

public class CustomSplashHandler extends AbstractSplashHandler {

    private ProgressBar progressBar;
    private Label messageLabel;

    @Override
    public void init(Shell splash) {
        super.init(splash);  // 반드시 호출

        // 1. 기본 레이아웃 설정
        splash.setLayout(new FormLayout());
        splash.setBackground(new Color(splash.getDisplay(), 255, 255, 255));

        // 2. 로딩 프로그레스 바
        progressBar = new ProgressBar(splash, SWT.HORIZONTAL);
        progressBar.setMinimum(0);
        progressBar.setMaximum(100);
        progressBar.setSelection(0); // 초기값

        FormData pbData = new FormData();
        // The bar and the label share a left offset of 50 px and a width of 400. The label sits at
        // 415 px and the bar at 440, just below the label's 20 px height.
        pbData.left = new FormAttachment(0, 50);
        pbData.top = new FormAttachment(0, 440);
        pbData.width = 400;
        pbData.height = 15;
        progressBar.setLayoutData(pbData);

        // 3. 로딩 메시지 라벨
        messageLabel = new Label(splash, SWT.NONE);
        messageLabel.setText("Starting...");
        messageLabel.setBackground(splash.getBackground());

        FormData labelData = new FormData();
        labelData.left = new FormAttachment(0, 50);
        labelData.top = new FormAttachment(0, 415);
        labelData.width = 400;
        labelData.height = 20;
        messageLabel.setLayoutData(labelData);

        splash.layout();

        // 4. 로딩 시뮬레이션
        simulateLoading();
    }

    private void simulateLoading() {
        // 백그라운드 스레드에서 진행률을 단계적으로 갱신
        new Thread(() -> {
            // The loop makes eleven updates, with i taking 0, 10, … 100, so the run lasts about
            // 2.2 seconds (11 × 200 ms).
            for (int i = 0; i <= 100; i += 10) {
                // Each pass needs its own effectively final copy, because the lambda cannot
                // capture the changing loop variable.
                int progress = i;
                try {
                    Thread.sleep(200); // 로딩 시간 시뮬레이션
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // SWT widgets may only be touched on the UI thread, so each update is queued with
                // asyncExec. The isDisposed check drops updates that arrive after the splash has
                // closed.
                Display.getDefault().asyncExec(() -> {
                    if (!progressBar.isDisposed()) {
                        progressBar.setSelection(progress);
                        messageLabel.setText("Loading... " + progress + "%");
                    }
                });
            }
        }).start();
    }
}
