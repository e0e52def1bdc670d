/*
 * Plays one MP3 file in a modal window beside a scrollable, read-only copy of the given text. A
 * one-second UI timer, not the decoder, drives the time label and progress bar. open builds the
 * widgets and then runs its own event loop, so it returns only after the window is disposed.
 * Playback runs on a background thread that blocks inside the decoder. The buttons and disposal
 * all call stop, which closes that decoder. The player thread, the timer and the handlers share
 * isPlaying, currentSec and durationInSec.
 */
package kr.co.galnetra.epub.solution.dialogs;

import java.io.File;
import java.io.FileInputStream;

import javazoom.jl.player.Player;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Mp3PlayerDialog extends Dialog  {
	private String mp3Path;
	private String textContent;
	private Player player;
	private Thread playThread;
	private boolean isPlaying = false;
	private int durationInSec = 0;
	private int currentSec = 0;

	public Mp3PlayerDialog(Shell parent, String mp3Path, String textContent) {
		super(parent);
		this.mp3Path = mp3Path;
		this.textContent = textContent;
	}

	public void open() {
		Shell parent = getParent();
		Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("MP3 재생기");
		shell.setLayout(new GridLayout(1, false));
		shell.setSize(600, 400);

		shell.setLayout(new GridLayout(1, false));

		ScrolledComposite scrolledComposite = new ScrolledComposite(shell, SWT.V_SCROLL | SWT.BORDER);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Text textArea = new Text(scrolledComposite, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL);
		textArea.setText(textContent);
		textArea.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		textArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// 스크롤 기능을 위해 너비 고정
		int width = 560; 
		textArea.setSize(width, SWT.DEFAULT);
		scrolledComposite.setContent(textArea);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		// This first minimum size is measured with no width limit. The next two lines replace it
		// with the size wrapped at 560 pixels, so only vertical scrolling is needed.
		scrolledComposite.setMinSize(textArea.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		// 너비에 맞춰 줄바꿈 되도록 크기 다시 계산
		Point preferredSize = textArea.computeSize(width, SWT.DEFAULT);
		textArea.setSize(preferredSize);
		scrolledComposite.setMinSize(preferredSize);

		// 시간/진행바
		Composite progressComposite = new Composite(shell, SWT.NONE);
		progressComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		progressComposite.setLayout(new GridLayout(1, false));

		Label timeLabel = new Label(progressComposite, SWT.NONE);
		timeLabel.setText("00:00 / 00:00");

		// 진행바
		ProgressBar progressBar = new ProgressBar(progressComposite, SWT.NONE);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// 버튼
		Composite buttonArea = new Composite(shell, SWT.NONE);
		buttonArea.setLayout(new RowLayout(SWT.HORIZONTAL));
		buttonArea.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true, false));

		Button playBtn = new Button(buttonArea, SWT.PUSH);
		playBtn.setText("▶ 재생");

		Button stopBtn = new Button(buttonArea, SWT.PUSH);
		stopBtn.setText("■ 정지");
		stopBtn.setEnabled(false);

		Button closeBtn = new Button(buttonArea, SWT.PUSH);
		closeBtn.setText("닫기");

		// stop() runs first, so any earlier decoder and thread are released before the counters
		// are reset.
		playBtn.addListener(SWT.Selection, e -> {
			stop();
			currentSec = 0;
			durationInSec = estimateMp3Duration(mp3Path);
			
			// The bar range is 0..durationInSec. A missing or empty file estimates to 0, so the
			// bar and label stay at zero.
			progressBar.setMaximum(durationInSec);
			timeLabel.setText("00:00 / " + formatTime(durationInSec));
			playThread = new Thread(() -> {
				try (FileInputStream fis = new FileInputStream(mp3Path)) {
					player = new Player(fis);
					isPlaying = true;
					// Blocks this thread until the stream ends or stop() closes the decoder. Once
					// it returns, the controls are reset below.
					player.play();
					isPlaying = false;
					
					// Widgets may only be touched on the UI thread, so the reset is queued with
					// asyncExec rather than run from this background thread.
					Display.getDefault().asyncExec(() -> {
						playBtn.setEnabled(true);
						stopBtn.setEnabled(false);
						progressBar.setSelection(0);
						timeLabel.setText("00:00 / " + formatTime(durationInSec));
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			});
			playThread.start();
			// The first tick comes one second later and advances only if isPlaying is already true
			// by then.
			startProgressUpdater(timeLabel, progressBar, shell.getDisplay());

			playBtn.setEnabled(false);
			stopBtn.setEnabled(true);
		});

		stopBtn.addListener(SWT.Selection, e -> {
			stop();
			playBtn.setEnabled(true);
			stopBtn.setEnabled(false);
		});

		closeBtn.addListener(SWT.Selection, e -> {
			stop();
			shell.close();
		});

		// Closing through the window frame also disposes the shell, so playback stops there too,
		// not only via the close button.
		shell.addListener(SWT.Dispose, e -> stop());

		shell.open();
		Display display = parent.getDisplay();
		// Nested event loop, so open() does not return until the shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	private void stop() {
		isPlaying = false;
		if (player != null) {
			player.close();
			player = null;
		}
		if (playThread != null && playThread.isAlive()) {
			// Closing the decoder above is what ends the blocking play() call. The interrupt is
			// also sent while the thread is still alive.
			playThread.interrupt();
		}
	}

	/**
	 * Counts one second per 1000 ms tick on the UI thread and reschedules itself. The chain ends
	 * when isPlaying is false at a tick or currentSec passes durationInSec. With a 3-second
	 * estimate, ticks show 1, 2 and 3, and the fourth stops without updating.
	 */
	private void startProgressUpdater(Label label, ProgressBar bar, Display display) {
		display.timerExec(1000, new Runnable() {
			@Override
			public void run() {
				if (!isPlaying) return;

				currentSec++;
				if (currentSec <= durationInSec) {
					label.setText(formatTime(currentSec) + " / " + formatTime(durationInSec));
					bar.setSelection(currentSec);
					display.timerExec(1000, this);
				}
			}
		});
	}

	private String formatTime(int seconds) {
		// Two digits each for minutes and seconds: 125 gives 02:05. Minutes are not folded into
		// hours, so 3725 gives 62:05.
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	private int estimateMp3Duration(String path) {
		File f = new File(path);
		long fileSize = f.length(); // bytes
		int bitRate = 131072; // assume 128kbps = 131072 bits/sec
		// Converts bytes to bits, divides by the assumed rate and truncates. A 4,194,304-byte file
		// gives 33,554,432 / 131,072 = 256 seconds, shown as 04:16. A missing file has length 0
		// and yields 0.
		return (int) ((fileSize * 8) / bitRate); // sec
	}
}
