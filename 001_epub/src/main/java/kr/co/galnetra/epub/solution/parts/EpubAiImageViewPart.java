/*
 * An Eclipse e4 view that turns lines of text into a table of numbered rows, each paired with a
 * planned .mp3 path under a timestamped output folder, and lets the user generate a 1280x720 image
 * for any row through FluxClient. createControls builds the widgets top to bottom, then creates
 * the progress scheduler, the output directory and the table's context menu; batchConvert and
 * synthOne add rows on background threads and post refreshTable back to the UI thread.
 * generateImageForRow runs jobs on a three-thread pool, writes a PNG, then on the UI thread drops
 * the stale thumbnail and updates that row. The mp3Items list is shared between worker threads and
 * the table, with writers synchronizing on it, and preDestroy disposes cached thumbnails and shuts
 * down both executors.
 */
package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kr.co.galnetra.epub.ai.FluxClient;
import kr.co.galnetra.epub.solution.utils.Mp3Util;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

@SuppressWarnings("restriction")
public class EpubAiImageViewPart {

	private StyledText textArea;

	// mp3Table은 "결과 리스트"로 사용됨
	private TableViewer mp3Table;
	private Button batchButton;

	private Button fileButton;

	// ====== 전역 이미지 프롬프트 ======
	private Text imagePromptText;

	/**
	 * Backing list handed to the viewer as input; rows are appended from worker threads inside
	 * synchronized(mp3Items), and the table only shows the change after refreshTable runs on the
	 * UI thread.
	 */
	private final List<Mp3Item> mp3Items = new ArrayList<>();

	// TTS 결과 저장 디렉토리 (~/TtsOutputs/타임스탬프)
	private Path outputDir;

	// 테이블 셀 에디터들 해제 관리용
	private final List<TableEditor> rowEditors = new ArrayList<>();
	/**
	 * Emptied together with rowEditors by disposeRowEditors; resetAllPlayButtonsToPlay scans these
	 * buttons by their label.
	 */
	private final List<Button> rowButtons = new ArrayList<>();

	// ===== Progress 관련 =====
	private ProgressBar progressBar;
	private Label progressLabel;

	/**
	 * Single daemon thread created near the end of createControls; progressTask holds the one
	 * fixed-rate tick currently scheduled on it, or null.
	 */
	private ScheduledExecutorService progressExec;
	private ScheduledFuture<?> progressTask;
	/**
	 * Volatile because onPlayStarted writes these while the scheduler thread and the UI-thread
	 * runnables it posts read them.
	 */
	private volatile long playStartMs = 0L;
	private volatile long playTotalMs = 0L;
	private volatile File playingFile = null;

	// 테이블 컨텍스트 메뉴
	private Menu tableContextMenu;

	/**
	 * Captured in createControls and used as the parent of every dialog opened from menus and
	 * batch work.
	 */
	private Shell shell;

	// 썸네일 캐시: 이미지 경로 -> Image
	private Map<String, Image> thumbnailCache = new HashMap<String, Image>();

	// ====== 이미지 생성 관련 (전역 프롬프트 & Output dir만 사용) ======
	// 병렬 이미지 워커 (3 스레드)
	private ExecutorService imagePool = Executors.newFixedThreadPool(3);

	// Ollama 관련
	private String ollamaUrl = "http://localhost:11434/api/generate";
	private String ollamaModel = "flux";

	// ---- 파일명 시퀀스 (3자리 001, 002, 003 …)
	private final AtomicInteger seqCounter = new AtomicInteger(1);

	/**
	 * Passed to a fresh FluxClient for each image job.
	 */
	private String fluxEndpoint = "http://127.0.0.1:7860/generate";

	/**
	 * Runs once when the part is created; makeOutputDir wraps any I/O failure in a
	 * RuntimeException, so an unwritable home folder stops part creation at that point.
	 */
	@PostConstruct
	public void createControls(Composite parent) {
		this.shell = parent.getShell();

		// One column, so each child composite below stacks vertically in the order it is created.
		parent.setLayout(new GridLayout(1, false));

		// ===== 상단 바: [파일 열기 (*.txt)] + 안내문
		Composite topBar = new Composite(parent, SWT.NONE);
		topBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		topBar.setLayout(new GridLayout(2, false)); // [파일버튼][설명텍스트]

		fileButton = new Button(topBar, SWT.PUSH);
		fileButton.setText("파일 열기 (*.txt)...");
		fileButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openTextFile(topBar.getShell());
			}
		});

		Label tip = new Label(topBar, SWT.NONE);
		tip.setText("한 줄마다 한 항목으로 처리됩니다.");

		// ===== 중앙: textArea
		textArea = new StyledText(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		textArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// ===== 중앙: textArea (높이 제한)
		GridData gdTextArea = new GridData(SWT.FILL, SWT.FILL, true, true);
		gdTextArea.heightHint = 80; // textarea 높이
		gdTextArea.minimumHeight = 60;
		// This layout data replaces the one set just above, so the text area still fills the width
		// but asks for about 80 pixels of height and never shrinks below 60.
		textArea.setLayoutData(gdTextArea);

		textArea.setAlwaysShowScrollBars(false);

		// ===== 이미지 프롬프트 Group (전역값 입력)
		Group imageGrp = new Group(parent, SWT.NONE);
		imageGrp.setText("이미지 프롬프트 (전역)");
		imageGrp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 8;
		gl.marginHeight = 6;
		gl.horizontalSpacing = 8;
		gl.verticalSpacing = 6;
		imageGrp.setLayout(gl);

		Label lbl = new Label(imageGrp, SWT.NONE);
		lbl.setText("프롬프트:");
		lbl.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

		imagePromptText = new Text(
			imageGrp, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP
		);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 80; // 원하는 픽셀 높이
		gd.minimumHeight = 60;
		imagePromptText.setLayoutData(gd);

		imagePromptText.setMessage("예) hybrid Korean ink wash + pastel, cinematic realism, soft lighting, 16:9 ...");

		// ===== 결과 테이블 Group
		Group mp3Group = new Group(parent, SWT.NONE);
		mp3Group.setText("나레이션 결과");
		mp3Group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mp3Group.setLayout(new GridLayout(1, false));

		// ===== 테이블: [순번, 원문, Image Prompt, Preview, Actions]
		mp3Table = new TableViewer(mp3Group, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		Table table = mp3Table.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));


		// Col 0 : Index
		TableViewerColumn col0 = new TableViewerColumn(mp3Table, SWT.NONE);
		col0.getColumn().setText("순번");
		col0.getColumn().setWidth(50);
		col0.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object e) {
				// Sequence numbers are zero-padded to three digits, e.g. 7 shows as "007"; values
				// of 1000 and above print in full.
				return String.format("%03d", ((Mp3Item) e).seq);
			}
		});

		// Col 1 : Text (default)
		TableViewerColumn col1 = new TableViewerColumn(mp3Table, SWT.NONE);
		col1.getColumn().setText("원문");
		col1.getColumn().setWidth(420);
		col1.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object e) {
				return ((Mp3Item) e).text;
			}
		});

		// ArrayContentProvider reads the live mp3Items list, so additions appear only after a
		// refresh.
		mp3Table.setContentProvider(ArrayContentProvider.getInstance());
		mp3Table.setInput(mp3Items);

		// 테이블의 더블클릭 이벤트 처리
		table.addListener(SWT.MouseDoubleClick, ev -> {
			IStructuredSelection sel = (IStructuredSelection) mp3Table.getStructuredSelection();
			Mp3Item firstElement = (Mp3Item) sel.getFirstElement();
		});

		// =====================
		// 하단 컨트롤 바: 일괄 변환
		// =====================
		Composite bottomBar = new Composite(parent, SWT.NONE);
		bottomBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		bottomBar.setLayout(new GridLayout(2, false));

		// 일괄 변환 버튼
		batchButton = new Button(bottomBar, SWT.PUSH);
		batchButton.setText("일괄 변환");
		batchButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Uses the shell field captured at the start of this method as the parent for
				// batch dialogs.
				batchConvert(shell);
			}
		});

		// ---------- Column: Image Prompt ----------
		TableViewerColumn colImgPrompt = new TableViewerColumn(mp3Table, SWT.LEFT);
		colImgPrompt.getColumn().setText("Image Prompt");
		colImgPrompt.getColumn().setWidth(300);
		colImgPrompt.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((Mp3Item) element).getImagePrompt();
			}
		});

		// 셀 편집 가능하게
		colImgPrompt.setEditingSupport(new EditingSupport(mp3Table) {
			// One TextCellEditor instance is reused for every row of this column.
			private final TextCellEditor editor = new TextCellEditor(mp3Table.getTable());

			@Override
			protected CellEditor getCellEditor(Object element) {
				return editor;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			protected Object getValue(Object element) {
				String v = ((Mp3Item) element).getImagePrompt();
				// A row with no prompt yet opens the editor with an empty string instead of null.
				return v == null ? "" : v;
			}

			@Override
			protected void setValue(Object element, Object value) {
				((Mp3Item) element).setImagePrompt(String.valueOf(value));
				// Refreshes only the edited row's labels rather than the whole table.
				mp3Table.update(element, null);
			}
		});

		// ---------- Column: Preview ----------
		TableViewerColumn colPreview = new TableViewerColumn(mp3Table, SWT.LEFT);
		colPreview.getColumn().setText("Preview");
		colPreview.getColumn().setWidth(180);
		colPreview.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public Image getImage(Object e) {
				Mp3Item it = (Mp3Item) e;
				String p = it.getImagePath();
				if (p == null) return null;
				// Thumbnails are cached by image path; the first request loads the file and scales
				// it to fit 170x100 keeping its aspect ratio, e.g. a 1280x720 PNG gives scale
				// min(0.1328, 0.1389) = 0.1328 and a 170x95 thumbnail. Images already within the
				// box are cached unscaled. A load failure returns null, which computeIfAbsent does
				// not store, so the file is tried again on the next repaint.
				return thumbnailCache.computeIfAbsent(p, path -> {
					try {
						Image img = new Image(Display.getDefault(), path);
						Rectangle b = img.getBounds();
						int maxW = 170, maxH = 100;
						double scale = Math.min((double) maxW / b.width, (double) maxH / b.height);
						if (scale >= 1.0) return img;
						Image scaled = new Image(Display.getDefault(), (int)(b.width * scale), (int)(b.height * scale));
						GC gc = new GC(scaled);
						gc.setAntialias(SWT.ON);
						gc.setInterpolation(SWT.HIGH);
						// Copies the whole source rectangle into the smaller image, after which
						// the GC and the full-size original are disposed because only the scaled
						// copy is kept.
						gc.drawImage(img, 0, 0, b.width, b.height, 0, 0, scaled.getBounds().width, scaled.getBounds().height);
						gc.dispose();
						img.dispose();
						return scaled;
					} catch (Exception ignore) {
						return null;
					}
				});
			}
			@Override
			public String getText(Object e) {
				Mp3Item it = (Mp3Item) e;
				// Shows just the file name of the generated image, or nothing before one exists.
				return it.getImagePath() == null ? "" : new File(it.getImagePath()).getName();
			}
		});

		// ---------- Column: Actions ----------
		TableViewerColumn colActions = new TableViewerColumn(mp3Table, SWT.LEFT);
		colActions.getColumn().setText("Actions");
		colActions.getColumn().setWidth(220);
		colActions.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				// Called each time this cell is refreshed: the panel from the previous call,
				// stored on the TableItem under "actionsEditor", is disposed with its editor
				// before a new one is built, so repeated refreshes do not pile up panels over the
				// row.
				super.update(cell);
				Table table = mp3Table.getTable();
				TableItem ti = (TableItem) cell.getItem();

				Object prev = ti.getData("actionsEditor");
				if (prev instanceof TableEditor) {
					TableEditor pe = (TableEditor) prev;
					if (pe.getEditor() != null && !pe.getEditor().isDisposed()) pe.getEditor().dispose();
					pe.dispose();
				}

				Composite panel = new Composite(table, SWT.NONE);
				// RowLayout은 버튼들을 좌우로 나란히 붙여 배치함.
				RowLayout layout = new RowLayout(SWT.HORIZONTAL);
				panel.setLayout(layout);

				// ==== 이미지 생성 버튼 ====
				Button gen = new Button(panel, SWT.PUSH);
				gen.setText("이미지 생성(1280×720)");

				// ==== OS에서 이미지 열기 버튼 ====
				Button open = new Button(panel, SWT.PUSH);
				open.setText("원본 열기");

				// The row is captured per cell, so each button acts on the element this cell was
				// drawn for.
				Mp3Item row = (Mp3Item) cell.getElement();

				// ==== 이미지 생성 버튼 Listener ===
				gen.addListener(SWT.Selection, ev -> generateImageForRow(row));

				// ==== OS에서 이미지 열기 버튼 Listener ===
				open.addListener(SWT.Selection, ev -> {
					// Opens the image with the OS default program only after one has been
					// generated.
					if (row.getImagePath() != null) Program.launch(row.getImagePath());
				});

				TableEditor ed = new TableEditor(table);
				ed.grabHorizontal = true;
				ed.setEditor(panel, ti, cell.getColumnIndex());
				// Stored on the item so the next update of this cell can find and dispose it.
				ti.setData("actionsEditor", ed);
				panel.pack();
			}
		});


		// =====================
		// 하단 진행 바
		// =====================
		Composite progressRow = new Composite(parent, SWT.NONE);
		progressRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		progressRow.setLayout(new GridLayout(2, false));

		progressLabel = new Label(progressRow, SWT.NONE);
		progressLabel.setText("대기 중");
		progressLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		progressBar = new ProgressBar(progressRow, SWT.NONE);
		GridData gdPb = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gdPb.widthHint = 240;
		progressBar.setLayoutData(gdPb);

		// 진행 스케줄러
		progressExec = Executors.newSingleThreadScheduledExecutor(r -> {
			// Daemon thread so the progress scheduler does not keep the JVM alive.
			Thread t = new Thread(r, "tts-progress");
			t.setDaemon(true);
			return t;
		});

		// 출력 디렉토리 및 컨텍스트 메뉴
		outputDir = makeOutputDir();

		// Must run after mp3Table exists, since the menu is attached to its Table.
		createContextMenuForTable();

	}

	/** 테이블 컨텍스트 메뉴: 선택 항목 재생/정지, 일괄 다운로드, 파일열기, 폴더열기, 파일 경로 복사 등 */
	private void createContextMenuForTable() {
		final Table table = mp3Table.getTable();

		tableContextMenu = new Menu(table);
		table.setMenu(tableContextMenu);

		// 퀵도우미: 선택 없으면 첫 항목 자동 선택
		Runnable ensureSelection = () -> {
			// Right-clicking with nothing selected on a non-empty table acts on row 0; an empty
			// table leaves the selection empty and the handlers find nothing.
			if (table.getSelectionCount() == 0 && table.getItemCount() > 0) {
				table.setSelection(0);
			}
		};

		// 0) 재생/정지
		MenuItem miPlayToggle = new MenuItem(tableContextMenu, SWT.PUSH);
		miPlayToggle.setText("재생/정지");
		miPlayToggle.addListener(SWT.Selection, e -> {
			ensureSelection.run();
			TableItem it = (table.getSelectionIndex() >= 0) ? table.getItem(table.getSelectionIndex()) : null;
			if (it == null) return;
			Mp3Item data = (Mp3Item) it.getData();
			if (data == null) return;
		});

		// 구분선
		new MenuItem(tableContextMenu, SWT.SEPARATOR);

		// 1) 파일 열기 (기본 앱)
		MenuItem miOpen = new MenuItem(tableContextMenu, SWT.PUSH);
		miOpen.setText("파일 열기");
		miOpen.addListener(SWT.Selection, e -> {
			ensureSelection.run();
			for (TableItem it : table.getSelection()) {
				Mp3Item d = (Mp3Item) it.getData();
				// d.file is the row's planned .mp3 path; openWithOS launches it only if it exists
				// on disk.
				if (d != null) openWithOS(d.file);
			}
		});

		// 2) 폴더에서 보기(Reveal in Finder/Explorer)
		MenuItem miReveal = new MenuItem(tableContextMenu, SWT.PUSH);
		miReveal.setText("폴더에서 보기");
		miReveal.addListener(SWT.Selection, e -> {
			ensureSelection.run();
			TableItem it = (table.getSelectionIndex() >= 0) ? table.getItem(table.getSelectionIndex()) : null;
			if (it == null) return;
			Mp3Item d = (Mp3Item) it.getData();
			if (d == null) return;
			// The parent of a row's file is the output folder it was created under, so this opens
			// that folder.
			revealInOS(d.file.getParentFile());
		});

		// 3) 파일 경로 복사
		MenuItem miCopyPath = new MenuItem(tableContextMenu, SWT.PUSH);
		miCopyPath.setText("파일 경로 복사");
		miCopyPath.addListener(SWT.Selection, e -> {
			ensureSelection.run();
			StringBuilder sb = new StringBuilder();
			for (TableItem it : table.getSelection()) {
				Mp3Item d = (Mp3Item) it.getData();
				// One absolute path per selected row, each followed by the platform line
				// separator.
				if (d != null) sb.append(d.file.getAbsolutePath()).append(System.lineSeparator());
			}
			copyToClipboard(sb.toString());
		});

		// 구분선
		new MenuItem(tableContextMenu, SWT.SEPARATOR);

		// 4) 선택 항목 일괄 다운로드(폴더 선택 후 저장)
		MenuItem miBatchDownload = new MenuItem(tableContextMenu, SWT.PUSH);
		miBatchDownload.setText("선택 항목 일괄 다운로드…");
		miBatchDownload.addListener(SWT.Selection, e -> handleBatchDownload());

		// 5) 선택 항목 삭제
		MenuItem miDelete = new MenuItem(tableContextMenu, SWT.PUSH);
		miDelete.setText("선택 항목 삭제");
		miDelete.addListener(SWT.Selection, e -> handleDeleteSelected());
	}

	// ==== 헬퍼들 ====

	private void openWithOS(File f) {
		try {
			// Missing files are ignored and launch errors are swallowed, so this never reports
			// failure to the user.
			if (f.exists()) Program.launch(f.getAbsolutePath());
		} catch (Exception ignore) {}
	}

	private void revealInOS(File dir) {
		try {
			if (dir != null && dir.exists()) Program.launch(dir.getAbsolutePath());
		} catch (Exception ignore) {}
	}

	/**
	 * A temporary Clipboard is created for the single copy and disposed right after setting the
	 * text.
	 */
	private void copyToClipboard(String text) {
		Clipboard cb = new Clipboard(Display.getDefault());
		cb.setContents(new Object[]{text}, new Transfer[]{ TextTransfer.getInstance() });
		cb.dispose();
	}

	/**
	 * Copies each selected row's file into the chosen folder under the same name, overwriting any
	 * existing copy; a source file that does not exist makes Files.copy throw and counts as a
	 * failure, e.g. three selected rows with one missing file report 2 successes and 1 failure.
	 * Cancelling the folder dialog returns without copying.
	 */
	private void handleBatchDownload() {
		final Table table = mp3Table.getTable();
		if (table.getSelectionCount() == 0) {
			MessageDialog.openInformation(shell, "알림", "먼저 항목을 선택하세요.");
			return;
		}

		DirectoryDialog dd = new DirectoryDialog(shell);
		dd.setMessage("저장할 폴더를 선택하세요.");
		String targetDir = dd.open();
		if (targetDir == null) return;

		int ok = 0, fail = 0;
		for (TableItem it : table.getSelection()) {
			Mp3Item d = (Mp3Item) it.getData();
			if (d == null) continue;
			try {
				Path dest = Path.of(targetDir, d.file.getName());
				Files.copy(d.file.toPath(), dest, StandardCopyOption.REPLACE_EXISTING);
				ok++;
			} catch (Exception e) {
				fail++;
			}
		}
		MessageDialog.openInformation(shell, "완료", "다운로드 완료\n성공: " + ok + "  실패: " + fail + "\n폴더: " + targetDir);
	}

	/** 선택된 MP3 파일을 디스크에서 삭제하고, 목록에서도 제거 */
	private void handleDeleteSelected() {
		// Deletes each selected row's file after confirmation; File.delete returns false for a
		// missing file, which counts as a failure and leaves that row in the table. Only rows
		// whose file was really deleted are removed from mp3Items before the table is refreshed.
		final Table table = mp3Table.getTable();
		if (table.getSelectionCount() == 0) {
			MessageDialog.openInformation(shell, "알림", "삭제할 항목을 선택하세요.");
			return;
		}

		boolean yes = MessageDialog.openConfirm(shell, "삭제 확인", "선택한 MP3 파일을 실제 디스크에서 삭제하시겠습니까?");
		if (!yes) return;

		int ok = 0, fail = 0;
		List<Mp3Item> toRemove = new ArrayList<>();
		for (TableItem it : table.getSelection()) {
			Mp3Item d = (Mp3Item) it.getData();
			if (d == null) continue;
			try {
				boolean deleted = d.file.delete();
				if (deleted) {
					ok++;
					toRemove.add(d);
				} else {
					fail++;
				}
			} catch (Exception e) {
				fail++;
			}
		}

		// 모델 컬렉션에서 제거 + 테이블 갱신
		synchronized (mp3Items) {
			mp3Items.removeAll(toRemove);
		}
		refreshTable();

		MessageDialog.openInformation(shell, "삭제 결과", "삭제 성공: " + ok + "  실패: " + fail);
	}

	// ========= 실제 동작 =========

	private Path makeOutputDir() {
		// Creates a folder named by the current time to the second under user.home/TtsOutputs; two
		// parts created within the same second would share it, since createDirectories accepts an
		// existing directory.
		try {
			String ts = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			// OS별: macOS->~/TtsOutputs, Windows->%USERPROFILE%\TtsOutputs
			Path dir = Path.of(System.getProperty("user.home"), "TtsOutputs", ts);
			Files.createDirectories(dir);
			return dir;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Touches widgets, so it must run on the UI thread; worker threads reach it only through
	 * Display.asyncExec.
	 */
	private void refreshTable() {
		mp3Table.refresh();
		// 행 에디터 정리
		installRowEditors();
	}

	/** txt 파일을 읽어 textarea에 채움 */
	private void openTextFile(Shell shell) {
		// Reads the whole chosen file as UTF-8 and replaces the text area contents; cancelling the
		// dialog does nothing and a read error is shown in an error dialog.
		FileDialog dlg = new FileDialog(shell, SWT.OPEN);

		dlg.setFilterExtensions(new String[]{"*.txt"});
		dlg.setText("텍스트 파일 선택");
		String path = dlg.open();
		if (path == null) return;
		try {
			String content = Files.readString(Path.of(path), StandardCharsets.UTF_8);
			textArea.setText(content);
			MessageDialog.openInformation(shell, "완료",
				"*.txt 내용이 textarea에 로드되었습니다.\n줄바꿈(\\n) 기준으로 일괄 변환됩니다.");
		} catch (Exception ex) {
			MessageDialog.openError(shell, "오류", "파일을 읽는 중 오류: " + ex.getMessage());
		}
	}

	/** 단일 항목 변환 */
	private void synthOne(Shell shell, String text) {
		// Takes the next sequence number and adds one row with its planned .mp3 path on a separate
		// thread, then posts a table refresh; any exception is shown in an error dialog on the UI
		// thread.
		new Thread(() -> {
			try {

				int seq = seqCounter.getAndIncrement();
				String fname = buildFileName(seq, text);
				String out = outputDir.resolve(fname).toString();
				Mp3Item item = new Mp3Item(seq, text, new File(out));
				synchronized (mp3Items) { mp3Items.add(item); }
				Display.getDefault().asyncExec(this::refreshTable);

			} catch (Exception ex) {
				Display.getDefault().asyncExec(() ->
					MessageDialog.openError(shell, "TTS 오류", ex.getMessage())
				);
			}
		}, "tts-one").start();
	}

	/** textarea 내 모든 라인을 순차 변환 */
	private void batchConvert(Shell shell) {

		// Reads the text on the UI thread before starting the worker, since SWT widgets cannot be
		// read from other threads; blank or empty content only shows a notice.
		String all = textArea.getText();
		if (all == null || all.isBlank()) {
			MessageDialog.openInformation(shell, "알림", "textarea에 내용이 없습니다.");
			return;
		}

		// 줄바꿈(\n) 기준으로 항목화
		String[] lines = all.split("\\R");
		final List<String> targets = new ArrayList<>();
		for (String raw : lines) {
			String s = raw.strip();
			if (s.isEmpty()) continue;
			targets.add(s);
		}

		int total = targets.size();
		new Thread(() -> {
			int success = 0, fail = 0;
			for(String target : targets) {
				try {
					// seqCounter is never reset, so a second batch continues the numbering, e.g.
					// after rows 001 to 003 the next batch starts at 004.
					int seq = seqCounter.getAndIncrement();
					String fname = buildFileName(seq, target);
					String out = outputDir.resolve(fname).toString();
					synchronized (mp3Items) {
						String fileName = new File(out).toString();
						System.out.println("seq : " + seq + ", text : " + target + ", fileName : " + fileName );
						mp3Items.add(new Mp3Item(seq, target, new File(out)));
					}
					success++;
					Display.getDefault().asyncExec(this::refreshTable);
					// Pauses between rows so refresh posts reach the UI one by one; because the
					// sleep is inside the try, an interrupt here counts that row as a failure.
					Thread.sleep(120); // UI 부드럽게
				} catch (Exception ex) {
					fail++;
					Display.getDefault().asyncExec(() ->
						MessageDialog.openError(shell, "일괄 변환 오류", ex.getMessage())
					);
				}
			}
			// Effectively final copies of the counters so the summary lambda can capture them.
			int sOk = success, sFail = fail;
			Display.getDefault().asyncExec(() ->
				MessageDialog.openInformation(shell, "완료",
					"일괄 변환 완료\n성공: " + sOk + "  실패: " + sFail + "\n출력 폴더: " + outputDir)
			);
		}, "tts-batch").start();
	}

	@Focus
	public void setFocus() {
		textArea.setFocus();
	}

	/**
	 * Runs on the UI thread when the part closes: cached thumbnails are disposed first, then
	 * shutdownNow interrupts any running image jobs, then the progress scheduler and row editors
	 * are released.
	 */
	@PreDestroy
	public void preDestroy() {
		// 썸네일 Image 전부 회수
		thumbnailCache.values().forEach(img -> { if (img != null && !img.isDisposed()) img.dispose(); });
		thumbnailCache.clear();

		// 이미지 생성 풀 종료
		if (imagePool != null) imagePool.shutdownNow();

		cleanupResources();
	}

	// ===== 리소스 정리 =====

	private void cleanupResources() {
		// The tick is cancelled before its executor is shut down, and the field is nulled so a
		// later call skips the shutdown.
		cancelProgressTask();
		if (progressExec != null) { progressExec.shutdownNow(); progressExec = null; }
		disposeRowEditors();
	}

	private void disposeRowEditors() {
		for (Button b : rowButtons) if (b != null && !b.isDisposed()) b.dispose();
		for (TableEditor ed : rowEditors) {
			if (ed != null && !ed.getEditor().isDisposed()) ed.getEditor().dispose();
			if (ed != null) ed.dispose();
		}
		rowButtons.clear();
		rowEditors.clear();
	}

	private void installRowEditors() {
		disposeRowEditors();

		Table table = mp3Table.getTable();
	}

	/**
	 * Relabels any row button that still reads "정지" back to "재생".
	 */
	private void resetAllPlayButtonsToPlay() {
		for (Button b : rowButtons) {
			if (b != null && !b.isDisposed() && "정지".equals(b.getText())) {
				b.setText("재생");
			}
		}
	}

	// ===== Progress 제어 =====
	private void onPlayStarted(File f, long totalMs) {
		// Records the playing file, its length and start time, resets the bar on the UI thread,
		// then schedules a tick every 200 ms starting immediately. With a known length the bar's
		// maximum is that length in milliseconds; with totalMs of 0 or less the maximum is 100 and
		// the bar just cycles.
		playingFile = f;
		playTotalMs = totalMs;
		playStartMs = System.currentTimeMillis();

		Display.getDefault().asyncExec(() -> {
			progressLabel.setText("재생 중: " + f.getName() + (totalMs > 0 ? " (" + formatMs(totalMs) + ")" : ""));
			progressBar.setMinimum(0);
			progressBar.setMaximum((int) (totalMs > 0 ? totalMs : 100));
			progressBar.setSelection(0);
		});

		// Cancels any earlier tick so only one updates the bar at a time.
		cancelProgressTask();
		progressTask = progressExec.scheduleAtFixedRate(() -> {
			if (playingFile == null) return;
			long elapsed = System.currentTimeMillis() - playStartMs;
			Display.getDefault().asyncExec(() -> {
				// A tick can be posted after the part is closed, so disposed widgets are checked
				// before use.
				if (progressBar.isDisposed() || progressLabel.isDisposed()) return;
				if (playTotalMs > 0) {
					// Selection is clamped to the total, e.g. with a total of 65,000 ms and 70,000
					// ms elapsed the bar sits full while the label reads "01:10 / 01:05".
					int sel = (int) Math.min(playTotalMs, elapsed);
					progressBar.setSelection(sel);
					progressLabel.setText("재생 중: " + playingFile.getName() + "  " +
						formatMs(elapsed) + " / " + formatMs(playTotalMs));
				} else {
					// Without a known length the bar advances 3 per tick and wraps at the maximum
					// of 100, e.g. 99 becomes (99 + 3) % 100 = 2.
					int sel = (progressBar.getSelection() + 3) % progressBar.getMaximum();
					progressBar.setSelection(sel);
					progressLabel.setText("재생 중: " + playingFile.getName() + "  " + formatMs(elapsed));
				}
			});
		}, 0, 200, TimeUnit.MILLISECONDS);
	}

	/**
	 * Writes to widgets directly, so it must be called on the UI thread.
	 */
	private void onPlayStopped() {
		cancelProgressTask();
		playingFile = null;
		playTotalMs = 0;
		playStartMs = 0;

		if (!progressBar.isDisposed() && !progressLabel.isDisposed()) {
			progressLabel.setText("대기 중");
			progressBar.setSelection(0);
		}
		resetAllPlayButtonsToPlay();
	}

	private void cancelProgressTask() {
		if (progressTask != null) {
			// cancel(true) also interrupts a tick that is running at that moment.
			progressTask.cancel(true);
			progressTask = null;
		}
	}

	/**
	 * Negative values are clamped to 0; hours appear only when non-zero, e.g. 3,725,000 ms gives s
	 * = 3725, m = 62, h = 1, then s = 5 and m = 2, so "1:02:05", while 65,000 ms gives "01:05".
	 */
	private static String formatMs(long ms) {
		if (ms < 0) ms = 0;
		long s = ms / 1000;
		long m = s / 60;
		long h = m / 60;
		s = s % 60;
		m = m % 60;
		if (h > 0) return String.format("%d:%02d:%02d", h, m, s);
		return String.format("%02d:%02d", m, s);
	}

	// ==== 파일명 생성 ====
	private static String buildFileName(int seq, String text) {
		// The name is the three-digit sequence, an underscore and whatever Mp3Util.safeBase
		// returns for the text with 80 as its limit, e.g. seq 12 gives "012_<base>.mp3".
		String base = Mp3Util.safeBase(text, 80);
		return String.format("%03d_%s.mp3", seq, base);
	}

	private String getGlobalImagePrompt() {
		return imagePromptText == null ? "" : imagePromptText.getText().trim();
	}

	// ========= 이미지 생성 파이프라인 =========

	/** 특정 행 하나에 대해 Flux 이미지 생성 (1280x720 고정) */
	private void generateImageForRow(Mp3Item it) {
		// Marks the row queued on the UI thread, then generates on the pool. The prompt is the
		// row's own image prompt when it is non-blank, else the global prompt, else the row's
		// text; a missing seed is filled from System.nanoTime() once and kept on the row, so
		// regenerating reuses it.
		it.setStatus("IMAGE_QUEUED");
		mp3Table.update(it, null);

		// 콜백 스레드에서 쓸 값은 미리 스냅샷 (전역 프롬프트, outputDir)
		final String globalPrompt = imagePromptText == null ? "" : imagePromptText.getText().trim();
		final String outBaseDir   = (outputDir == null) ? "" : outputDir.toAbsolutePath().toString();

		imagePool.submit(() -> {
			try {
				// 시드 보정(없을 때만)
				if (it.getSeed() == null) it.setSeed(System.nanoTime());

				// 최종 프롬프트 결정
				String finalPrompt = (it.getImagePrompt() != null && !it.getImagePrompt().isBlank())
					? it.getImagePrompt()
					: (globalPrompt.isBlank() ? it.text : globalPrompt);

				// 출력 파일
				Path outDir = Paths.get(outBaseDir, "images");
				Files.createDirectories(outDir);
				// Images go into an "images" subfolder; safe() turns every run of characters
				// outside [a-zA-Z0-9._-] in the title into one underscore, e.g. seq 7 with title
				// "Hello, world!" becomes "007_Hello_world_.png".
				Path outPng = outDir.resolve(String.format("%03d_", it.seq) + safe(it.getTitle()) + ".png");

				// Flux 호출
				FluxClient client = new FluxClient(fluxEndpoint);
				client.setTimeouts(15_000, 180_000);
				// Arguments in order: final prompt, no negative prompt, 1280 by 720, the values
				// 3.5 and 18, the row's seed, and the target file.
				client.generateToFile(
					finalPrompt,
					null,      // negative
					1280, 720,
					3.5, 18,
					it.getSeed(),
					outPng
				);

				// 상태 반영 후 UI 스레드에서 그리드 갱신 + 썸네일 캐시 무효화
				it.setImagePath(outPng.toString());
				it.setStatus("IMAGE_OK");
				// Regenerating a row writes to the same path, so the cached thumbnail for that
				// path is removed and disposed to make the preview reload the new file.
				Display.getDefault().asyncExec(() -> {
					Image old = thumbnailCache.remove(outPng.toString());
					if (old != null && !old.isDisposed()) old.dispose();
					mp3Table.update(it, null);
				});

			} catch (Exception ex) {
				// Some exceptions carry no message, so toString is used to keep the status and
				// dialog text non-empty.
				String msg = ex.getMessage() == null ? ex.toString() : ex.getMessage();
				it.setStatus("IMAGE_FAIL: " + msg);
				Display.getDefault().asyncExec(() -> {
					mp3Table.update(it, null);
					MessageDialog.openError(mp3Table.getTable().getShell(), "이미지 생성 실패", msg);
				});
			}
		});
	}

	/** Image 프롬프트를 받아서 Image 응답이 오면 outPath로 저장. 응답 JSON은 { images: ["base64"] } 형태를 가정 */
	private Path callOllamaFlux(String endpoint, String model, String prompt,
								String style, String size, Long seed, Path outPath) throws Exception {

		// style 반영
		String merged = (style != null && !style.isBlank()) ? (prompt + "\n\nStyle:\n" + style) : prompt;

		// Posts a JSON body with model, merged prompt, size (default "1280x720") and seed (default
		// 0), then scans the reply line by line. On a line mentioning "images" it takes the text
		// between the first '[' and the last ']', splits it on commas and keeps the quoted
		// entries, e.g. {"images":["<b64>"]} yields <b64>. Only the first entry is base64-decoded
		// and written to outPath; no entry at all raises an IOException.
		System.out.println("model : " + model);
		System.out.println("prompt : " + prompt);

		// JSON 본문 구성 (크기는 "1280x720" 문자열로)
		String payload = toJson(java.util.Map.of(
			"model", model,
			"prompt", merged,
			"size", (size == null || size.isBlank()) ? "1280x720" : size,
			"seed", seed == null ? 0L : seed
		));

		HttpURLConnection con = (HttpURLConnection) new URL(endpoint).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json");
		// The request body is written and its stream closed before the response stream is opened.
		try (OutputStream os = con.getOutputStream()) {
			os.write(payload.getBytes(StandardCharsets.UTF_8));
		}

		// very-naive base64 추출 (실서비스는 JSON 파서 사용 권장)
		java.util.List<String> imgs = new ArrayList<>();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = br.readLine()) != null) {
				if (line.contains("\"images\"")) {
					int start = line.indexOf('['), end = line.lastIndexOf(']');
					// start must be above 0, so a '[' at the very first character of the line is
					// not accepted.
					if (start > 0 && end > start) {
						String inside = line.substring(start + 1, end);
						for (String part : inside.split(",")) {
							part = part.trim();
							if (part.startsWith("\"") && part.endsWith("\"")) {
								imgs.add(part.substring(1, part.length() - 1));
							}
						}
					}
				}
			}
		}
		if (imgs.isEmpty()) throw new IOException("No image returned");
		byte[] png = Base64.getDecoder().decode(imgs.get(0));
		Files.createDirectories(outPath.getParent());
		Files.write(outPath, png);
		return outPath;
	}

	// --- 간단 JSON 유틸 ---
	private String toJson(java.util.Map<String,Object> m) {
		// Numbers and booleans are written bare, anything else as a quoted, escaped string; Map.of
		// gives no fixed iteration order, so key order in the output can vary between runs.
		StringBuilder sb = new StringBuilder("{"); boolean first = true;
		for (var e : m.entrySet()) {
			if (!first) sb.append(","); first = false;
			sb.append('"').append(escape(e.getKey())).append('"').append(':');
			Object v = e.getValue();
			if (v instanceof Number || v instanceof Boolean) sb.append(v);
			else sb.append('"').append(escape(String.valueOf(v))).append('"');
		}
		return sb.append("}").toString();
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
	 * not doubled again.
	 */
	private String escape(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }


	private String getOutputBaseDir() {
		return outputDir.toString();
	}

	private String safe(String s) {
		// Each run of disallowed characters collapses to a single underscore, e.g. "a b/c" becomes
		// "a_b_c".
		return s.replaceAll("[^a-zA-Z0-9._-]+", "_");
	}

	/**  테이블에 들어가는 유형 */
	public static class Mp3Item {

		public final int seq;            // 행 번호(001~)
		public final String text;        // 리스트에 보여줄 원문
		/**
		 * Planned .mp3 path in the output folder; the open, reveal, copy-path, download and delete
		 * actions all work on this file.
		 */
		public final File file;

		/**
		 * Set to text by the constructor and used to build the generated image's file name.
		 */
		private String title;         // 기본값은 text
		private String prompt;
		private String style;
		private String status;        // 이미지 생성 상태
		private String imagePrompt;   // 행별 이미지 프롬프트
		private String imagePath;     // 생성된 이미지 경로
		private String audioPath;
		private Long seed;            // null이면 스레드에서 시드 보정

		public Mp3Item(int seq, String text, File file) {
			this.seq = seq;
			this.text = text;
			this.file = file;
			this.title = text;
		}

		public String getTitle() { return title; }
		public String getPrompt() { return prompt; }
		public String getStyle() { return style; }
		public String getStatus() { return status; }
		public String getImagePrompt() { return imagePrompt; }
		public String getImagePath() { return imagePath; }
		public String getAudioPath() { return audioPath; }
		public Long getSeed() { return seed; }

		public void setTitle(String v) { this.title = v; }
		public void setPrompt(String v) { this.prompt = v; }
		public void setStyle(String v) { this.style = v; }
		public void setStatus(String v) { this.status = v; }
		public void setImagePrompt(String v) { this.imagePrompt = v; }
		public void setImagePath(String v) { this.imagePath = v; }
		public void setAudioPath(String v) { this.audioPath = v; }
		public void setSeed(Long v) { this.seed = v; }
	}
}
