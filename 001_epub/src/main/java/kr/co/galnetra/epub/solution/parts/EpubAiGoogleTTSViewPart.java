/*
 * Converts each non-blank line of the text box into an mp3 with the selected voice on a background
 * thread. Each successful line is added to a table where a double-click plays or stops its file.
 * The voice's gender code selects the VoiceGender passed to GoogleAiTtsUtil. The output folder is
 * created once, named by the time of the first line processed, and later conversions in this part
 * reuse it. The player is stopped when the part is disposed.
 */
package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.co.galnetra.epub.solution.tts.GoogleAiTtsVoiceOptions;
import kr.co.galnetra.epub.solution.tts.TTSMp3Player;
import kr.co.galnetra.epub.solution.utils.GoogleAiTtsUtil;
import kr.co.galnetra.epub.solution.utils.Mp3Util;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * AI 보이스 TTS: 보이스(GoogleAiTtsVoiceOptions)를 고르고, 글상자의 줄마다 mp3 를 만든다 (~/TtsOutputs/<시각>/).
 * 결과 표를 더블클릭하면 재생/정지. 보이스의 성별이 GoogleAiTtsUtil 의 목소리(남/여)를 정한다.
 */
public class EpubAiGoogleTTSViewPart {

	/**
	 * seq appears both in the mp3 file name and in the first column.
	 */
	public record Row(int seq, String text, String voice, File file) {
	}

	private Combo voiceCombo;
	private Text textArea;
	private TableViewer table;
	private Label statusLabel;
	/**
	 * The list is shared by the UI thread, which displays it, and the conversion thread, which
	 * adds to it under a lock on the list itself.
	 */
	private final List<Row> rows = new ArrayList<>();
	private final TTSMp3Player player = new TTSMp3Player();
	/**
	 * Null until the first line is converted; after that, every conversion in this part writes
	 * into the same folder.
	 */
	private Path outputDir;

	@PostConstruct
	public void createControls(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		Composite voiceRow = new Composite(parent, SWT.NONE);
		voiceRow.setLayout(new GridLayout(2, false));
		new Label(voiceRow, SWT.NONE).setText("AI 보이스:");
		voiceCombo = new Combo(voiceRow, SWT.DROP_DOWN | SWT.READ_ONLY);
		GoogleAiTtsVoiceOptions.initVoiceCombo(voiceCombo);

		textArea = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.heightHint = 100;
		textArea.setLayoutData(gd);
		textArea.setMessage("한 줄마다 mp3 하나로 변환됩니다.");

		Button convertButton = new Button(parent, SWT.PUSH);
		convertButton.setText("AI TTS 변환");
		convertButton.addListener(SWT.Selection, e -> convert());

		table = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);
		table.getTable().setHeaderVisible(true);
		table.getTable().setLinesVisible(true);
		table.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Numbers are zero-padded to three digits, so 7 shows as "007", matching the file name
		// prefix.
		column("순번", 50, r -> String.format("%03d", r.seq()));
		column("원문", 400, Row::text);
		column("보이스", 100, Row::voice);
		column("MP3 파일", 300, r -> r.file().getName());
		table.setContentProvider(ArrayContentProvider.getInstance());
		table.setInput(rows);
		// 더블클릭 = 재생 / 정지
		table.getTable().addListener(SWT.MouseDoubleClick, e -> {
			// getFirstElement is null when the double-click lands on no selected row.
			Row row = (Row) table.getStructuredSelection().getFirstElement();
			if (row == null) return;
			// Double-clicking the file that is playing stops it; any other row starts playing its
			// own file.
			if (player.isPlayingThis(row.file())) {
				player.stop();
			} else {
				player.playAsync(row.file(), null);
			}
		});

		statusLabel = new Label(parent, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		statusLabel.setText("대기 중");
	}

	private void column(String title, int width, java.util.function.Function<Row, String> text) {
		TableViewerColumn col = new TableViewerColumn(table, SWT.NONE);
		col.getColumn().setText(title);
		col.getColumn().setWidth(width);
		col.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return text.apply((Row) element);
			}
		});
	}

	private void convert() {
		String voice = GoogleAiTtsVoiceOptions.getSelectedVoiceCode(voiceCombo);
		// The default is male. Female is chosen only when a voice with the selected code has
		// gender "F".
		GoogleAiTtsUtil.VoiceGender gender = GoogleAiTtsUtil.VoiceGender.MALE;
		for (GoogleAiTtsVoiceOptions.Voice v : GoogleAiTtsVoiceOptions.getVoices()) {
			if (v.code.equals(voice) && "F".equals(v.gender)) gender = GoogleAiTtsUtil.VoiceGender.FEMALE;
		}
		// Lines are stripped and blank ones dropped: "  a\n\n b " gives ["a", "b"].
		List<String> lines = textArea.getText().lines().map(String::strip).filter(s -> !s.isEmpty()).toList();
		if (lines.isEmpty()) {
			statusLabel.setText("변환할 글이 없습니다.");
			return;
		}
		statusLabel.setText("변환 중...");
		final GoogleAiTtsUtil.VoiceGender fGender = gender;
		// Synthesis runs off the UI thread so the window stays responsive. Widgets are touched
		// only through asyncExec.
		new Thread(() -> {
			int ok = 0, fail = 0;
			for (String line : lines) {
				try {
					if (outputDir == null) {
						// The folder name is the current time in yyyyMMdd_HHmmss form under
						// ~/TtsOutputs.
						outputDir = Files.createDirectories(Path.of(System.getProperty("user.home"), "TtsOutputs",
								new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())));
					}
					// The number is the current row count plus one. A failed line adds no row, so
					// the next success takes the same number. With 2 rows, the next file starts
					// with 003.
					int seq = rows.size() + 1;
					// The file name is sequence, voice code and a base built by Mp3Util.safeBase
					// from the line with a limit of 60, e.g. "003_<voice>_<base>.mp3".
					File out = outputDir.resolve(String.format("%03d_%s_%s.mp3", seq, voice, Mp3Util.safeBase(line, 60))).toFile();
					// A false return counts as a failure and adds no row.
					if (GoogleAiTtsUtil.synthesizeToFile(line, out.getPath(), fGender)) {
						synchronized (rows) {
							rows.add(new Row(seq, line, voice, out));
						}
						ok++;
					} else {
						fail++;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					fail++;
				}
				// The table is refreshed after each line, and only if it has not been disposed
				// while the thread was running.
				Display.getDefault().asyncExec(() -> { if (!table.getTable().isDisposed()) table.refresh(); });
			}
			// The folder is named only if one was created; it stays null if creating it failed.
			String msg = "완료: 성공 " + ok + ", 실패 " + fail + (outputDir != null ? " (" + outputDir + ")" : "");
			Display.getDefault().asyncExec(() -> { if (!statusLabel.isDisposed()) statusLabel.setText(msg); });
		}, "ai-tts").start();
	}

	@PreDestroy
	public void dispose() {
		// Stops any playback still running when the part closes.
		player.stop();
	}
}
