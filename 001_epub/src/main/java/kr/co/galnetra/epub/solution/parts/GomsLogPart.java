/*
 * Shows a colored log console in an e4 part and lets any code append timestamped lines to it
 * through static methods. On creation the part builds its StyledText and stores itself in the
 * static instance field. Every static log call goes through that field, and disposal clears it.
 * Callers off a UI thread are queued onto the default display, so appendLine runs where SWT
 * widgets may be touched. A preference can suppress rendering; then no text widget is created and
 * log lines are dropped.
 */
package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class GomsLogPart {
	// 로그 레벨(INFO/WARN/ERROR/DEBUG) 지원
	// 기존 static 로그 API 유지

	public static final String PLUGIN_ID = "kr.co.galnetra.epub.solution";
	public static final String PREF_SHOW_LOG_VIEW = "showGomsLogView";

	/**
	 * Shared target for every static log method. It is null before creation and after this part's
	 * disposal, and a log call made then is silently dropped.
	 */
	private static GomsLogPart instance;

	private StyledText logText;
	private Clipboard clipboard;

	@Inject
	private MPart part;

	public static enum LogLevel {
		INFO, WARN, ERROR, DEBUG
	}

	/**
	 * 로그 뷰 생성 시 e4 라이프사이클에서 자동 호출됩니다.
	 */
	@PostConstruct
	public void createPartControl(Composite parent) {
		// The part registers itself before the preference check, so a hidden part is still the
		// instance. Its logText stays null, and appendLine returns without output.
		instance = this;
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(PLUGIN_ID);
		boolean show = prefs.getBoolean(PREF_SHOW_LOG_VIEW, true);
		// When the preference is false, the part is marked not to be rendered, and neither the
		// text widget nor the clipboard is created.
		if (!show) {
			part.setToBeRendered(false);
			return;
		}
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 2;
		parent.setLayout(layout);

		logText = new StyledText(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		logText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// 스크롤바를 항상 보이게 설정
		logText.setAlwaysShowScrollBars(true);

		// 각 줄이 한 줄을 차지하도록 자동 줄바꿈을 끕니다.
		logText.setWordWrap(false);

		clipboard = new Clipboard(parent.getDisplay());

		appendLine("GomsBook 로그 뷰가 초기화되었습니다.", LogLevel.INFO);
	}

	@PreDestroy
	public void dispose() {
		// The shared reference is cleared only if it still points here, so disposing an older part
		// does not detach a newer one.
		if (instance == this) {
			instance = null;
		}
		if (clipboard != null && !clipboard.isDisposed()) {
			clipboard.dispose();
		}
	}

	private void appendLine(String line, LogLevel level) {
		if (logText == null || logText.isDisposed()) {
			return;
		}
		Display display = logText.getDisplay();
		String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
		String prefix = "[" + time + "][" + level.name() + "] ";
		String full = prefix + line + "\n";

		// start is read before the append so the style range begins at the new line. For example,
		// with 40 existing characters, a WARN line "x" logged at 09:05:03 appends
		// "[09:05:03][WARN] x\n", and 19 characters are styled from offset 40.
		int start = logText.getCharCount();
		logText.append(full);

		StyleRange style = new StyleRange();
		style.start = start;
		style.length = full.length();
		// INFO has no case of its own; it falls to the default branch and is drawn in black.
		switch (level) {
		case WARN:
			style.foreground = display.getSystemColor(SWT.COLOR_DARK_YELLOW);
			break;
		case ERROR:
			style.foreground = display.getSystemColor(SWT.COLOR_RED);
			break;
		case DEBUG:
			style.foreground = display.getSystemColor(SWT.COLOR_DARK_GRAY);
			break;
		default:
			style.foreground = display.getSystemColor(SWT.COLOR_BLACK);
		}
		logText.setStyleRange(style);

		// Scrolls toward the end of the text so the newest entry stays in view.
		logText.setTopIndex(logText.getLineCount() - 1);
	}

	private void copyAllToClipboard() {
		// Nothing is copied when either widget is missing or disposed, or when the log holds no
		// text; otherwise the whole log goes to the clipboard as plain text.
		if (logText == null || logText.isDisposed() || clipboard == null || clipboard.isDisposed()) {
			return;
		}
		String all = logText.getText();
		if (all == null || all.isEmpty()) {
			return;
		}
		TextTransfer textTransfer = TextTransfer.getInstance();
		clipboard.setContents(new Object[] { all }, new Transfer[] { textTransfer });
	}

	private void clear() {
		if (logText == null || logText.isDisposed()) {
			return;
		}
		logText.setText("");
	}

	/**
	 * 임의의 프로젝트(OSGi 번들)에서 호출
	 * GomsLogPart.log(LogLevel.INFO, "메시지");
	 * GomsLogPart.log(LogLevel.ERROR, "오류 발생");
	 */
	public static void log(String line) {
		// The single-argument form logs at INFO level, the same as logInfo.
		log(LogLevel.INFO, line);
	}

	public static void logInfo(String line) {
		log(LogLevel.INFO, line);
	}

	public static void logWarn(String line) {
		log(LogLevel.WARN, line);
	}

	public static void logError(String line) {
		log(LogLevel.ERROR, line);
	}

	public static void logDebug(String line) {
		log(LogLevel.DEBUG, line);
	}

	/**
	 * UI 스레드가 아니면 asyncExec로 UI 스레드에서 로그를 추가합니다.
	 */
	public static void log(LogLevel level, String line) {
		// getCurrent returns null on a thread without a display. The line is then queued with
		// asyncExec, and the caller does not wait. instance is read again inside the runnable
		// because the part may be created or disposed before the runnable runs.
		if (Display.getCurrent() == null) {
			Display.getDefault().asyncExec(() -> {
				if (instance != null) {
					instance.appendLine(line, level);
				}
			});
		} else if (instance != null) {
			// On a thread that owns a display, the line is appended immediately.
			instance.appendLine(line, level);
		}
	}
}
