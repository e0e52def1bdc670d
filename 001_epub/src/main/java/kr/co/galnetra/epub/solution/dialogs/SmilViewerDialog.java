/*
 * Plays a SMIL narration while the XHTML page is shown in a browser. A background thread walks the
 * parsed entries in order, asks the page to highlight each entry's text id, then plays that
 * entry's MP3 to its end. startPlayback and stopPlayback share a stop flag, the current decoder
 * and the active thread's identity, which together let a new start or disposal end an older run.
 * open only shows the shell, so the caller's event loop drives it.
 */
package kr.co.galnetra.epub.solution.dialogs;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import javazoom.jl.player.Player;

import kr.co.galnetra.epub.smil.SmilParser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class SmilViewerDialog {
	private Shell shell;
	private Browser browser;
	private Player player;
	private Button playButton, stopButton;
	private List<SmilEntry> smilEntries;
	private volatile boolean stopRequested = false;
	private volatile Thread playbackThread;
	private String xhtmlPath;

	public SmilViewerDialog(Display display, File smilFile, File xhtmlFile) {
		this.xhtmlPath = xhtmlFile.getAbsolutePath();
		// Parsed once here, and every play run walks this same list from its first entry.
		this.smilEntries = SmilParser.parse(smilFile);

		shell = new Shell(display, SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("Smil 재생: " + smilFile.getName());
		shell.setLayout(new GridLayout(1, false));
		shell.setSize(900, 700);

		browser = new Browser(shell, SWT.NONE);
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Backslashes become forward slashes so a Windows path forms a usable file: URL.
		browser.setUrl("file:///" + xhtmlPath.replace("\\", "/"));

		Composite buttonComp = new Composite(shell, SWT.NONE);
		buttonComp.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		buttonComp.setLayout(new RowLayout(SWT.HORIZONTAL));
		playButton = new Button(buttonComp, SWT.PUSH);
		playButton.setText("▶ 재생");
		playButton.addListener(SWT.Selection, e -> startPlayback());

		stopButton = new Button(buttonComp, SWT.PUSH);
		stopButton.setText("⏹ 정지");
		stopButton.addListener(SWT.Selection, e -> stopPlayback());

		shell.addDisposeListener(e -> stopPlayback());

	}

	public void open() {
		shell.open();
	}

	private void startPlayback() {
		// Stopping first closes any clip still playing. Because stopRequested is reset right
		// after, an older thread exits through the identity check instead.
		stopPlayback();
		stopRequested = false;
		Thread thread = new Thread(() -> {
			for (SmilViewerDialog.SmilEntry entry : smilEntries) {
				if (stopRequested || playbackThread != Thread.currentThread()) break;

				String mp3Path = entry.getAudioPath();
				String id = entry.getTextId();

				// 하이라이트 전달
				Display.getDefault().asyncExec(() -> {
					// Calls a page function named highlight with the escaped id. The call is
					// queued and not awaited, so audio may start before the highlight shows.
					browser.execute("highlight('" + escapeJs(id) + "');");
				});

				try (FileInputStream fis = new FileInputStream(mp3Path)) {
					Player player = new Player(fis);
					// 창이 닫힐 때 재생 중인 오디오를 멈출 수 있도록 보관
					this.player = player;
					// Blocks until the clip ends or stopPlayback closes this decoder. A missing or
					// unreadable file is printed, and the loop moves on.
					player.play();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Checked again after the clip, so a stop during it does not start the next entry.
				if (stopRequested || playbackThread != Thread.currentThread()) break;
			}
		});
		playbackThread = thread;
		thread.start();
	}

	// JavaScript 문자열 리터럴 안에 넣을 수 있도록 이스케이프
	private static String escapeJs(String s) {
		String v = String.valueOf(s);
		// Backslashes are escaped first so those added for quotes aren't doubled: O'Neil becomes
		// O\'Neil. A null id becomes the text null.
		return v.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	private void stopPlayback() {
		// The thread is not interrupted. It exits at its next flag check once the closed decoder
		// lets play return.
		stopRequested = true;
		if (player != null) {
			player.close();
			player = null;
		}
	}


	public static class SmilEntry {
		private final String textId;
		private final String audioPath;

		public SmilEntry(String textId, String audioPath) {
			this.textId = textId;
			this.audioPath = audioPath;
		}

		public String getTextId() {
			return textId;
		}

		public String getAudioPath() {
			return audioPath;
		}
	}
}
