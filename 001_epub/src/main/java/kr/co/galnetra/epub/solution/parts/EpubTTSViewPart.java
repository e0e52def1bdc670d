/*
 * Builds an SWT view that turns lines of text into MP3 files through GoogleAiTtsUtil, lists them
 * in a table, plays them with TTSMp3Player, and can attach an image to each row by posting a
 * prompt to a local Ollama endpoint. Text comes either from the single input field (synthOne) or
 * line by line from the text area (batchConvert). Both run on background threads, take a number
 * from the shared seqCounter, write into the per-session outputDir, add an Mp3Item to mp3Items
 * under its lock, and then ask the UI thread to run refreshTable. refreshTable also rebuilds the
 * per-row play and download buttons. Playback state (playingFile, start time, length) is shared
 * between the UI thread and a progress scheduler that polls it every 200 ms; play and stopPlay
 * keep it in step through onPlayStarted and onPlayStopped.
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

import kr.co.galnetra.epub.solution.tts.FakeTtsService;
import kr.co.galnetra.epub.solution.tts.ITtsService;
import kr.co.galnetra.epub.solution.tts.TTSMp3Player;
import kr.co.galnetra.epub.solution.utils.GoogleAiTtsUtil;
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
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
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
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Eclipse 4 part whose widgets are built once in createControls and released in preDestroy.
 * Widgets may only be touched on the SWT UI thread, so the worker threads here post their UI work
 * through Display.asyncExec.
 */
public class EpubTTSViewPart {

    /**
     * UI 구성:
     * 1) 상단 : 텍스트 파일선택 버튼 + 안내
     * 2) 파일열기 : *.txt
     * 3) textarea
     * 4) TTS (input + 버튼) : 버튼 누르면 GoogleAiTtsUtil로 mp3 생성
     * 5) 결과 mp3 테이블 : seq / txt / mp3파일 (더블클릭=async 재생, 다시 더블클릭=정지)
     * 6) 일괄 변환 버튼 : textarea 라인별로 자동 변환, 성공시 테이블 추가
     */

    // ===== UI =====
    private Combo genderCombo;
    private StyledText textArea;
    private Text inputField;
    private Button ttsButton;
    private TableViewer mp3Table;
    private Button batchButton;

    private Button fileButton;
    private Text imagePromptText; // 전역 이미지 프롬프트(멀티라인)

    /**
     * Voice chosen in the gender combo. It is volatile because TTS worker threads read it at each
     * synthesis call, so a change made during a batch applies to the lines that follow.
     */
    private volatile GoogleAiTtsUtil.VoiceGender uiGender = GoogleAiTtsUtil.VoiceGender.FEMALE;

    // ===== 데이터 =====
    private final List<Mp3Item> mp3Items = new ArrayList<>();

    // ===== 서비스 =====
    private ITtsService ttsService;
    /**
     * Shared by the double-click handler, the context menu and the row buttons; isPlayingThis
     * decides whether a click stops or starts playback.
     */
    private TTSMp3Player player;    // 재생/정지 엔진
    /**
     * Set once per part instance by makeOutputDir. All MP3s and the images subfolder are written
     * under it.
     */
    private Path outputDir;         // ~/TtsOutputs/yyyyMMdd_HHmmss
    /**
     * rowEditors and rowButtons are filled in pairs by installRowEditors and emptied together by
     * disposeRowEditors; resetAllPlayButtonsToPlay walks rowButtons.
     */
    private final List<TableEditor> rowEditors = new ArrayList<>();
    private final List<Button> rowButtons = new ArrayList<>(); // 행별 재생/다운로드 버튼

    /**
     * Updated on the UI thread by onPlayStarted, by the periodic progress task and by
     * onPlayStopped.
     */
    private ProgressBar progressBar;
    private Label progressLabel;
    /**
     * Uses a single daemon thread, so the repeating progress task does not keep the JVM alive.
     */
    private ScheduledExecutorService progressExec;
    /**
     * Only one progress task is kept at a time; onPlayStarted cancels the previous one before
     * scheduling a new one.
     */
    private ScheduledFuture<?> progressTask;
    /**
     * These three fields are written by onPlayStarted and onPlayStopped and read on the progress
     * thread, hence volatile.
     */
    private volatile long playStartMs = 0; // 재생 시작 시각
    /**
     * A value of 0 switches the progress bar to its cycling mode in the scheduled task.
     */
    private volatile long playTotalMs = 0; // 총 길이(ms) - 불명시 0
    /**
     * Also checked by handleDeleteSelected, which stops playback before deleting the file being
     * played.
     */
    private volatile File playingFile = null;

    private Menu tableContextMenu;
    private Shell shell;

    /**
     * Thumbnails keyed by image path. Each entry holds a native Image that preDestroy disposes.
     * generateImageForRow drops the entry whose file it has just rewritten.
     */
    private Map<String, Image> thumbnailCache = new HashMap<>(); // key:path
    /**
     * Runs up to three image requests at once; further requests wait in the pool's queue.
     */
    private ExecutorService imagePool = Executors.newFixedThreadPool(3);
    /**
     * Endpoint and model name passed to callOllamaFlux for every row.
     */
    private String ollamaUrl = "http://localhost:11434/api/generate";
    private String ollamaModel = "flux";

    // seq 카운터
    private final AtomicInteger seqCounter = new AtomicInteger(1);

    /**
     * Builds the widgets top to bottom in the parent's one-column grid, then creates the player
     * and the service, makes the output folder and installs the table's context menu.
     */
    @PostConstruct
    public void createControls(Composite parent) {
        shell = parent.getShell();
        parent.setLayout(new GridLayout(1, false));

        // ===== 1) 상단: 파일선택 버튼 + 안내 =====
        Composite topBar = new Composite(parent, SWT.NONE);
        topBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        topBar.setLayout(new GridLayout(2, false));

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

        // ===== 3) textarea (크게) =====
        textArea = new StyledText(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        // The GridData set here is replaced a few lines below by gdTextArea, which carries the
        // height hints.
        textArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        GridData gdTextArea = new GridData(SWT.FILL, SWT.FILL, true, true);
        gdTextArea.heightHint = 80;   // 기본 높이 ~80px
        gdTextArea.minimumHeight = 60; // 최소 높이 보장
        textArea.setLayoutData(gdTextArea);

        // Scroll bars appear only when the content overflows.
        textArea.setAlwaysShowScrollBars(false);


        // ===== 4) TTS (단일 입력 + 버튼) =====
        Composite inputRow = new Composite(parent, SWT.NONE);
        inputRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        inputRow.setLayout(new GridLayout(2, false));

        inputField = new Text(inputRow, SWT.BORDER);
        inputField.setMessage("이곳에 텍스트를 입력 후 [TTS 변환]을 누르세요");
        inputField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        ttsButton = new Button(inputRow, SWT.PUSH);
        ttsButton.setText("TTS 변환");
        ttsButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Trims the input; an empty or whitespace-only entry does nothing.
                String s = inputField.getText().trim();
                if (s.isEmpty()) return;
                // Returns at once; the synthesis runs on its own thread.
                synthOne(shell, s);
            }
        });

        // 보이스 성별 선택
        Composite genderRow = new Composite(parent, SWT.NONE);
        genderRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        genderRow.setLayout(new GridLayout(2, false));
        new Label(genderRow, SWT.NONE).setText("보이스 성별:");
        genderCombo = new Combo(genderRow, SWT.DROP_DOWN | SWT.READ_ONLY);
        genderCombo.setItems("FEMALE", "MALE", "NEUTRAL");
        genderCombo.select(0); // 기본 FEMALE
        // Maps the combo text to the enum; any text other than MALE or NEUTRAL falls back to
        // FEMALE.
        genderCombo.addListener(SWT.Selection, e -> {
            String sel = genderCombo.getText();
            uiGender = switch (sel) {
                case "MALE" -> GoogleAiTtsUtil.VoiceGender.MALE;
                case "NEUTRAL" -> GoogleAiTtsUtil.VoiceGender.NEUTRAL;
                default -> GoogleAiTtsUtil.VoiceGender.FEMALE;
            };
        });

        // === [TTS 변환] 아래에 '이미지 프롬프트' 그룹 (전역) ===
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

        // 멀티라인 + 자동 줄바꿈, 가로 스크롤 없음
        imagePromptText = new Text(imageGrp,
                SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.heightHint = 80;      // textarea와 동일 기본 높이
        gd.minimumHeight = 60;
        imagePromptText.setLayoutData(gd);
        imagePromptText.setMessage("예) hybrid Korean ink wash + pastel, cinematic realism, soft lighting, 16:9 ...");

        // ===== 5) 결과 mp3 테이블 (seq, txt, mp3) =====
        Group mp3Group = new Group(parent, SWT.NONE);
        mp3Group.setText("MP3 결과 (더블클릭 = 재생 / 정지)");
        mp3Group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        mp3Group.setLayout(new GridLayout(1, false));

        // MULTI selection lets the context menu act on several rows at once.
        mp3Table = new TableViewer(mp3Group, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
        Table table = mp3Table.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        TableViewerColumn col0 = new TableViewerColumn(mp3Table, SWT.NONE);
        col0.getColumn().setText("순번");
        col0.getColumn().setWidth(50);
        col0.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object e) {
                // Pads the number to three digits, e.g. seq 7 shows as 007, matching the file-name
                // prefix produced by buildFileName.
                return String.format("%03d", ((Mp3Item) e).seq);
            }
        });

        TableViewerColumn col1 = new TableViewerColumn(mp3Table, SWT.NONE);
        col1.getColumn().setText("원문");
        col1.getColumn().setWidth(420);
        col1.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object e) {
                return ((Mp3Item) e).text;
            }
        });

        TableViewerColumn col2 = new TableViewerColumn(mp3Table, SWT.NONE);
        col2.getColumn().setText("MP3 파일");
        col2.getColumn().setWidth(320);
        col2.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object e) {
                return ((Mp3Item) e).file.getName();
            }
        });


        // The viewer uses mp3Items itself as its input, so refresh() reads the list's current
        // contents. Rows follow the order in which items were added, which with concurrent workers
        // is completion order rather than seq order.
        mp3Table.setContentProvider(ArrayContentProvider.getInstance());
        mp3Table.setInput(mp3Items);

        // ===== 더블클릭 재생/정지 =====
        table.addListener(SWT.MouseDoubleClick, ev -> {
            IStructuredSelection sel = mp3Table.getStructuredSelection();
            Mp3Item item = (Mp3Item) sel.getFirstElement();
            if (item != null) {
                togglePlay(item);
            }
        });

        // ===== 하단 버튼:
        // [일괄 변환] + [재생 정지]
        Composite bottomBar = new Composite(parent, SWT.NONE);
        bottomBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        bottomBar.setLayout(new GridLayout(2, false));

        batchButton = new Button(bottomBar, SWT.PUSH);
        batchButton.setText("일괄 변환");
        batchButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                batchConvert(shell);
            }
        });

        // Goes through stopPlay, which also resets the progress display and the row buttons.
        Button stopBtn = new Button(bottomBar, SWT.PUSH);
        stopBtn.setText("재생 정지");
        stopBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                stopPlay();
            }
        });

// 추가 컬럼
        TableColumn colPlay = new TableColumn(table, SWT.CENTER);
        colPlay.setText("재생");
        colPlay.setWidth(80);

        TableColumn colDown = new TableColumn(table, SWT.CENTER);
        colDown.setText("다운로드");
        colDown.setWidth(100);

        // Image Prompt
        TableViewerColumn colImgPrompt = new TableViewerColumn(mp3Table, SWT.LEFT);
        colImgPrompt.getColumn().setText("Image Prompt");
        colImgPrompt.getColumn().setWidth(300);
        colImgPrompt.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object e) {
                return ((Mp3Item) e).getImagePrompt();
            }
        });
        // Every row's prompt cell can be edited in place; the entered text becomes that row's
        // override in generateImageForRow.
        colImgPrompt.setEditingSupport(new EditingSupport(mp3Table) {
            private final TextCellEditor editor =
                    new TextCellEditor(mp3Table.getTable());
            @Override protected CellEditor getCellEditor(Object element)  { return editor; }
            @Override protected boolean canEdit(Object element)            { return true; }
            @Override protected Object getValue(Object element) {
                String v = ((Mp3Item) element).getImagePrompt();
                // Shows a null prompt as empty text so the text cell editor never receives null.
                return v == null ? "" : v;
            }
            @Override protected void setValue(Object element, Object value) {
                ((Mp3Item) element).setImagePrompt(String.valueOf(value));
                // Redraws only the edited row.
                mp3Table.update(element, null);
            }
        });

        // Preview
        TableViewerColumn colPreview = new TableViewerColumn(mp3Table, SWT.LEFT);
        colPreview.getColumn().setText("Preview");
        colPreview.getColumn().setWidth(180);
        colPreview.setLabelProvider(new ColumnLabelProvider() {

            // 해당 컬럼 셀의 이미지 제공
            @Override
            public Image getImage(Object e) {
                Mp3Item it = (Mp3Item) e;
                String p = it.getImagePath();
                if (p == null) return null;
                // computeIfAbsent stores nothing when loadThumbnail returns null, so a failed load
                // is tried again on the next repaint.
                return thumbnailCache.computeIfAbsent(p, k -> loadThumbnail(k, 170, 100));
            }

            @Override
            public String getText(Object e) {
                Mp3Item it = (Mp3Item) e;
                return it.getImagePath() == null ? "" : new File(it.getImagePath()).getName();
            }

            // Scales the image down to fit maxW×maxH while keeping its aspect ratio. For example,
            // 1280×720 into 170×100 gives scale min(0.133, 0.139) = 0.133 and a 170×95 image. Any
            // load error returns null.
            private Image loadThumbnail(String path, int maxW, int maxH) {
                try {
                    Image img = new Image(Display.getDefault(), path);
                    var b = img.getBounds();
                    double scale = Math.min((double) maxW / b.width, (double) maxH / b.height);
                    // A scale of 1 or more means the image already fits, so it is returned as
                    // loaded.
                    if (scale >= 1.0) return img;
                    Image scaled = new Image(Display.getDefault(),
                            (int)(b.width * scale), (int)(b.height * scale));
                    GC gc = new GC(scaled);
                    gc.setAntialias(SWT.ON);
                    gc.setInterpolation(SWT.HIGH);
                    gc.drawImage(img, 0,0,b.width,b.height,
                            0,0,scaled.getBounds().width, scaled.getBounds().height);
                    // The GC and the full-size source are native resources; both are released once
                    // the scaled copy has been drawn.
                    gc.dispose();
                    img.dispose();
                    return scaled;
                } catch (Exception ex) { return null; }
            }
        });

        // Actions (버튼 2개)
        TableViewerColumn colActions = new TableViewerColumn(mp3Table, SWT.LEFT);
        colActions.getColumn().setText("Actions");
        colActions.getColumn().setWidth(220);
        colActions.setLabelProvider(new ColumnLabelProvider() {
            // Runs each time the viewer updates this cell. Each call builds a new two-button panel
            // and places it over the cell with a TableEditor, stored on the TableItem under the
            // key actionsEditor.
            @Override public void update(ViewerCell cell) {
                super.update(cell);
                Table table = mp3Table.getTable();

                final TableItem ti = (TableItem) cell.getItem();
                // The first time for this item, a dispose hook is registered so the panel goes
                // away with the row. On later updates the previous panel is disposed first, so
                // repeated updates don't stack panels.
                if (ti.getData("actionsEditor") == null) {
                    ti.addListener(SWT.Dispose, ev -> disposeActionsEditor(ti));
                } else {
                    disposeActionsEditor(ti);
                }
                final Composite panel = new Composite(table, SWT.NONE);
                panel.setLayout(new org.eclipse.swt.layout.RowLayout());

                final Button gen = new Button(panel, SWT.PUSH); gen.setText("이미지 생성(1280×720)");
                final Button open = new Button(panel, SWT.PUSH); open.setText("원본 열기");

                Mp3Item row = (Mp3Item) cell.getElement();
                // Captures this row's Mp3Item, so the button keeps acting on it.
                gen.addListener(SWT.Selection, ev -> generateImageForRow(row));
                // Opens the generated image with the OS default program; does nothing until an
                // image exists.
                open.addListener(SWT.Selection, ev -> {
                    if (row.getImagePath() != null)
                        org.eclipse.swt.program.Program.launch(row.getImagePath());
                });

                TableEditor ed = new TableEditor(table);
                ed.grabHorizontal = true;
                ed.setEditor(panel, ti, cell.getColumnIndex());
                ti.setData("actionsEditor", ed);
                panel.pack();

            }
        });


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

        // progress 업데이트용 스케줄러
        progressExec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "tts-progress");
            t.setDaemon(true);
            return t;
        });

        // ===== 서비스/엔진 초기화 =====
        player = new TTSMp3Player();

        ttsService = new FakeTtsService();

        // Throws RuntimeException if the folder can't be created, which aborts createControls.
        outputDir = makeOutputDir();

        // Table 컨텍스트 메뉴를 만들어서 설치
        createContextMenuForTable();
    }

    /**
     * Attaches the right-click menu. Every action first selects row 0 when nothing is selected, so
     * on a non-empty table each action has a row to work on.
     */
    private void createContextMenuForTable() {
        Table table = mp3Table.getTable();

        tableContextMenu = new Menu(table);
        table.setMenu(tableContextMenu); // 테이블에 컨텍스트 메뉴 부착

        // 선택이 없으면 첫 행을 선택
        Runnable ensureSelection = () -> {
            if (table.getSelectionCount() == 0 && table.getItemCount() > 0) {
                table.setSelection(0);
            }
        };

        // 1) 재생/정지 토글
        MenuItem miPlayToggle = new MenuItem(tableContextMenu, SWT.PUSH);
        miPlayToggle.setText("재생/정지");
        miPlayToggle.addListener(SWT.Selection, e -> {
            ensureSelection.run();

            // Toggles only the row at the selection index, even when several rows are selected.
            TableItem it = (table.getSelectionIndex() >= 0) ? table.getItem(table.getSelectionIndex()) : null;
            if (it == null) {
                return;
            }
            Mp3Item data = (Mp3Item) it.getData();
            if (data == null) {
                return;
            }

            // 이 파일이 현재 재생 중이면 정지, 아니면 재생
            if (player.isPlayingThis(data.file)) {
                stopPlay();
            } else {
                resetAllPlayButtonsToPlay();
                play(data.file);
            }
        });

        new MenuItem(tableContextMenu, SWT.SEPARATOR);

        // 2) 파일 열기(OS 연결 프로그램)
        MenuItem miOpen = new MenuItem(tableContextMenu, SWT.PUSH);
        miOpen.setText("파일 열기");
        miOpen.addListener(SWT.Selection, e -> {
            ensureSelection.run();
            // Launches each selected file separately.
            for (TableItem it : table.getSelection()) {
                Mp3Item d = (Mp3Item) it.getData();
                if (d != null) {
                    openWithOS(d.file);
                }
            }
        });

        // 3) 폴더에서 보기
        MenuItem miReveal = new MenuItem(tableContextMenu, SWT.PUSH);
        miReveal.setText("폴더에서 보기");
        miReveal.addListener(SWT.Selection, e -> {
            ensureSelection.run();

            TableItem it = (table.getSelectionIndex() >= 0) ? table.getItem(table.getSelectionIndex()) : null;
            if (it == null) {
                return;
            }
            Mp3Item d = (Mp3Item) it.getData();
            if (d == null) {
                return;
            }
            // Shows the folder of the selected row. Both synthesis paths write into outputDir, so
            // this is the same folder for every row.
            revealInOS(d.file.getParentFile());
        });

        // 4) 파일 경로 복사
        MenuItem miCopyPath = new MenuItem(tableContextMenu, SWT.PUSH);
        miCopyPath.setText("파일 경로 복사");
        miCopyPath.addListener(SWT.Selection, e -> {
            ensureSelection.run();
            StringBuilder sb = new StringBuilder();
            for (TableItem it : table.getSelection()) {
                Mp3Item d = (Mp3Item) it.getData();
                if (d != null) {
                    // Writes one absolute path per line, each followed by the platform line
                    // separator, so the copied text ends with a separator.
                    sb.append(d.file.getAbsolutePath()).append(System.lineSeparator());
                }
            }
            copyToClipboard(sb.toString());
        });

        new MenuItem(tableContextMenu, SWT.SEPARATOR);

        // 5) 선택 항목 일괄 다운로드 (파일 복제)
        MenuItem miBatchDownload = new MenuItem(tableContextMenu, SWT.PUSH);
        miBatchDownload.setText("선택 항목 일괄 다운로드…");
        miBatchDownload.addListener(SWT.Selection, e -> handleBatchDownload());

        // 6) 선택 항목 삭제 (테이블에서 제거 + 실제 파일 삭제)
        MenuItem miDelete = new MenuItem(tableContextMenu, SWT.PUSH);
        miDelete.setText("선택 항목 삭제");
        miDelete.addListener(SWT.Selection, e -> handleDeleteSelected());
    }

    // ======== 컨텍스트 메뉴 동작 구현부 ========
    private void openWithOS(File f) {
        // Missing files are skipped and launch errors are swallowed, so this action fails
        // silently.
        try {
            if (f.exists()) {
                Program.launch(f.getAbsolutePath());
            }
        } catch (Exception ex) {
        }
    }

    private void revealInOS(File dir) {
        try {
            if (dir != null && dir.exists()) {
                Program.launch(dir.getAbsolutePath());
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Puts plain text on the system clipboard; the Clipboard object is disposed right after.
     */
    private void copyToClipboard(String text) {
        Clipboard cb = new Clipboard(Display.getDefault());
        cb.setContents(new Object[] { text }, new org.eclipse.swt.dnd.Transfer[] { TextTransfer.getInstance() });
        cb.dispose();
    }

    /**
     * Copies the selected MP3s under their own names into a chosen folder, overwriting files of
     * the same name there. A failed copy is counted rather than stopping the loop, and a dialog
     * reports both counts. Cancelling the folder dialog returns without copying.
     */
    private void handleBatchDownload() {
        Table table = mp3Table.getTable();
        if (table.getSelectionCount() == 0) {
            MessageDialog.openInformation(shell, "알림", "먼저 항목을 선택하세요.");
            return;
        }

        DirectoryDialog dd = new DirectoryDialog(shell);
        dd.setMessage("저장할 폴더를 선택하세요.");
        String targetDir = dd.open();
        if (targetDir == null) {
            return;
        }

        int ok = 0, fail = 0;
        for (TableItem it : table.getSelection()) {
            Mp3Item d = (Mp3Item) it.getData();
            if (d == null) {
                continue;
            }
            try {
                Path dest = Path.of(targetDir, d.file.getName());
                Files.copy(d.file.toPath(), dest, StandardCopyOption.REPLACE_EXISTING);
                ok++;
            } catch (Exception ex) {
                fail++;
            }
        }
        MessageDialog.openInformation(shell, "완료",
                "다운로드 완료\n성공: " + ok + "  실패: " + fail + "\n폴더: " + targetDir);
    }

    /**
     * Deletes the selected files from disk after confirmation. Only rows whose file was actually
     * deleted are removed from mp3Items, so a failed delete leaves its row in the table.
     */
    private void handleDeleteSelected() {
        Table table = mp3Table.getTable();
        if (table.getSelectionCount() == 0) {
            MessageDialog.openInformation(shell, "알림", "삭제할 항목을 선택하세요.");
            return;
        }

        boolean yes = MessageDialog.openConfirm(shell, "삭제 확인",
                "선택한 MP3 파일을 실제 디스크에서 삭제하시겠습니까?");
        if (!yes) {
            return;
        }

        int ok = 0, fail = 0;
        List<Mp3Item> toRemove = new ArrayList<>();

        for (TableItem it : table.getSelection()) {
            Mp3Item d = (Mp3Item) it.getData();
            if (d == null) {
                continue;
            }

            // If the file is the one playing, the player is stopped before the file is deleted.
            try {
                // 재생 중이면 먼저 정지
                if (playingFile != null && d.file.equals(playingFile)) {
                    stopPlay();
                }
                boolean deleted = d.file.delete();
                if (deleted) {
                    ok++;
                    toRemove.add(d);
                } else {
                    fail++;
                }
            } catch (Exception ex) {
                fail++;
            }
        }

        // 테이블 데이터 및 UI 반영
        synchronized (mp3Items) {
            mp3Items.removeAll(toRemove);
        }
        // refreshTable also rebuilds the row buttons for the rows that remain.
        refreshTable();

        MessageDialog.openInformation(shell, "삭제 결과", "삭제 성공: " + ok + "  실패: " + fail);
    }

    // ====== 기본 유틸 ======
    private Path makeOutputDir() {
        // Creates ~/TtsOutputs/<yyyyMMdd_HHmmss>, including parent folders, so each part instance
        // writes into its own timestamped folder.
        try {
            String ts = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            Path dir = Path.of(System.getProperty("user.home"), "TtsOutputs", ts);
            Files.createDirectories(dir);
            return dir;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reloads mp3Items into the viewer, then recreates every row's play and download buttons. It
     * touches widgets, so worker threads call it through asyncExec.
     */
    private void refreshTable() {
        mp3Table.refresh();
        installRowEditors();
    }

    // ======== 파일열기 (*.txt) → textarea 로드 ========
    private void openTextFile(Shell shell) {
        // Loads the chosen .txt file as UTF-8 into the text area, replacing what was there. It
        // does not start conversion; the batch button must be pressed separately. Read errors are
        // shown in an error dialog.
        FileDialog dlg = new FileDialog(shell, SWT.OPEN);
        dlg.setFilterExtensions(new String[] { "*.txt" });
        dlg.setText("텍스트 파일 선택");
        String path = dlg.open();
        if (path == null)
            return;

        try {
            String content = Files.readString(Path.of(path), StandardCharsets.UTF_8);
            textArea.setText(content);
            MessageDialog.openInformation(shell, "완료", "*.txt 내용이 textarea에 로드되었습니다.\n줄바꿈(\\n) 기준으로 일괄 변환됩니다.");
        } catch (Exception ex) {
            MessageDialog.openError(shell, "오류", "파일을 읽는 중 오류: " + ex.getMessage());
        }
    }

    // ======== TTS (단일 입력) ========
    private void synthOne(Shell shell, String text) {
        // Runs one synthesis on a thread named tts-one. A false return from synthesizeToFile is
        // turned into an exception, so the same error-dialog path handles both failure kinds.
        new Thread(() -> {
            try {
                // The seq number is used up even if synthesis fails, so the numbering can have
                // gaps.
                int seq = seqCounter.getAndIncrement();
                String fname = buildFileName(seq, text);
                String out = outputDir.resolve(fname).toString();
                boolean ok = GoogleAiTtsUtil.synthesizeToFile(
                        text,
                        out,
                        uiGender // 보이스 성별
                );
                if (!ok) {
                    throw new RuntimeException("Google TTS 실패");
                }
                Mp3Item item = new Mp3Item(seq, text, new File(out));
                synchronized (mp3Items) {
                    mp3Items.add(item);
                }
                // The table refresh must happen on the UI thread.
                Display.getDefault().asyncExec(this::refreshTable);
            } catch (Exception ex) {
                Display.getDefault()
                        .asyncExec(() -> MessageDialog.openError(shell, "TTS 오류", ex.getMessage()));
            }
        }, "tts-one").start();
    }

    // ======== 일괄 변환 (textarea 줄단위) ========
    private void batchConvert(Shell shell) {
        // Splits the text on any line break (\R matches \n, \r\n and others), strips each line and
        // drops blanks; e.g. "a\r\n\r\n b " yields ["a", "b"]. The list is built on the UI thread
        // before the worker starts, so edits made during the batch are not picked up.
        String all = textArea.getText();
        if (all == null || all.isBlank()) {
            MessageDialog.openInformation(shell, "알림", "textarea에 내용이 없습니다.");
            return;
        }
        String[] lines = all.split("\\R");
        List<String> targets = new ArrayList<>();
        for (String raw : lines) {
            String s = raw.strip();
            if (!s.isEmpty())
                targets.add(s);
        }

        // A single worker converts the lines one after another. Each success adds a row and
        // schedules a refresh at once, so rows appear as they finish.
        new Thread(() -> {
            int success = 0, fail = 0;
            for (String s : targets) {
                try {
                    int seq = seqCounter.getAndIncrement();
                    String fname = buildFileName(seq, s);
                    String out = outputDir.resolve(fname).toString();
                    boolean ok = GoogleAiTtsUtil.synthesizeToFile(
                            s,
                            out,
                            uiGender // 보이스 성별
                    );
                    // A false result counts as a failure and moves on without a dialog; only
                    // thrown exceptions show an error dialog, one per failing line.
                    if (!ok) {
                        fail++;
                        continue;
                    }
                    synchronized (mp3Items) {
                        String fileName = new File(out).toString();
                        System.out.println("seq : " + seq + ", text : " + s + ", fileName : " + fileName);
                        mp3Items.add(new Mp3Item(seq, s, new File(out)));
                    }
                    success++;
                    // After each success the worker pauses 120 ms before the next request.
                    Display.getDefault().asyncExec(this::refreshTable);
                    // 요청 사이 약간 쉼
                    Thread.sleep(120);
                } catch (Exception ex) {
                    fail++;
                    Display.getDefault()
                            .asyncExec(() -> MessageDialog.openError(shell, "일괄 변환 오류", ex.getMessage()));
                }
            }
            // Effectively final copies of the counters for use inside the lambda.
            int sOk = success, sFail = fail;
            Display.getDefault()
                    .asyncExec(() -> MessageDialog.openInformation(shell, "완료",
                            "일괄 변환 완료\n성공: " + sOk + "  실패: " + sFail + "\n출력 폴더: " + outputDir));
        }, "tts-batch").start();
    }

    // ======== 더블클릭: 재생/정지 ========
    private void togglePlay(Mp3Item item) {
        // Stops playback if this file is the one playing; otherwise starts it through play.
        if (player.isPlayingThis(item.file)) {
            stopPlay();
        } else {
            play(item.file);
        }
    }

    /**
     * Reads the duration first (0 when Mp3Util fails or reports none), publishes the playback
     * state and progress task through onPlayStarted, then starts asynchronous playback. The
     * player's completion callback is passed to the UI thread because onPlayStopped updates
     * widgets.
     */
    private void play(File file) {
        // 새 파일 재생 시, 다른 버튼 초기화
        resetAllPlayButtonsToPlay();

        long totalMs = 0;
        try {
            totalMs = Mp3Util.getDurationMillis(file);
        } catch (Exception ignore) {
        }
        long total = (totalMs > 0) ? totalMs : 0L;

        onPlayStarted(file, total);
        player.playAsync(file, () -> {
            Display.getDefault().asyncExec(this::onPlayStopped);
        });
    }

    /**
     * Stops the player and resets the state immediately. It must run on the UI thread, because
     * onPlayStopped updates widgets directly.
     */
    private void stopPlay() {
        player.stop();
        onPlayStopped();
    }


    @Focus
    public void setFocus() {
        textArea.setFocus();
    }

    /**
     * Disposes the cached thumbnails, interrupts pending image jobs, then stops playback and the
     * progress scheduler and disposes the row buttons.
     */
    @PreDestroy
    public void preDestroy() {
        thumbnailCache.values().forEach(img -> {
            if (img != null && !img.isDisposed()) img.dispose();
        });
        thumbnailCache.clear();

        if (imagePool != null) {
            imagePool.shutdownNow();
        }

        cleanupResources();
    }

    /**
     * Each step is guarded or ignores exceptions, so a failure in stopping playback doesn't skip
     * the scheduler shutdown or the widget disposal.
     */
    private void cleanupResources() {
        // 재생 중이면 정지
        try { stopPlay(); } catch (Exception ignore) {}
        cancelProgressTask();
        if (progressExec != null) {
            progressExec.shutdownNow();
            progressExec = null;
        }

        // Row Editor 위젯 정리
        disposeRowEditors();
    }

    /**
     * Disposes the panel placed by the Actions column together with its TableEditor, then clears
     * the key so the next update treats the item as new.
     */
    private static void disposeActionsEditor(TableItem ti) {
        TableEditor prev = (TableEditor) ti.getData("actionsEditor");
        if (prev == null) return;
        if (prev.getEditor() != null && !prev.getEditor().isDisposed()) prev.getEditor().dispose();
        prev.dispose();
        ti.setData("actionsEditor", null);
    }

    /**
     * Disposes every cached row button and its TableEditor, then empties both lists.
     */
    private void disposeRowEditors() {
        // 캐시된 버튼/에디터 안전 폐기
        for (Button b : rowButtons) {
            if (b != null && !b.isDisposed()) b.dispose();
        }
        for (TableEditor ed : rowEditors) {
            // Each editor's control is a button that is also in rowButtons and may already have
            // been disposed by the loop above; the isDisposed check covers that.
            if (ed != null && !ed.getEditor().isDisposed()) {
                ed.getEditor().dispose();
            }
            if (ed != null) ed.dispose();
        }
        rowButtons.clear();
        rowEditors.clear();
    }

    /**
     * Disposes all existing row buttons, then creates a play button and a download button for
     * every table item, each bound to that item's Mp3Item. Called from refreshTable after each
     * viewer refresh.
     */
    private void installRowEditors() {
        disposeRowEditors();
        Table table = mp3Table.getTable();

        final int playColIndex = 3;  // "재생" 컬럼
        final int downColIndex = 4;  // "다운로드"

        for (int i = 0; i < table.getItemCount(); i++) {
            final TableItem item = table.getItem(i);
            final Mp3Item data = (Mp3Item) item.getData();
            if (data == null) continue;

            // ===== 재생/정지 버튼 =====
            Button playBtn = new Button(table, SWT.PUSH);
            // The initial label follows the player's current state, so a refresh during playback
            // keeps the playing row's button showing 정지.
            playBtn.setText(player.isPlayingThis(data.file) ? "정지" : "재생");
            // This button calls the player directly rather than play or stopPlay. It therefore
            // changes only button labels and leaves playingFile, the progress bar and the progress
            // task unchanged.
            playBtn.addListener(SWT.Selection, ev -> {
                if (player.isPlayingThis(data.file)) {
                    player.stop();
                    playBtn.setText("재생");
                } else {
                    resetAllPlayButtonsToPlay();
                    // On completion only this button's label is reset, with a check in case a
                    // later refresh has already disposed the button.
                    player.playAsync(data.file, () -> Display.getDefault().asyncExec(() -> {
                        if (!playBtn.isDisposed()) playBtn.setText("재생");
                    }));
                    playBtn.setText("정지");
                }
            });

            TableEditor ed1 = new TableEditor(table);
            ed1.grabHorizontal = true;
            ed1.minimumWidth = 70;
            ed1.horizontalAlignment = SWT.CENTER;
            ed1.setEditor(playBtn, item, playColIndex);
            rowEditors.add(ed1);
            rowButtons.add(playBtn);

            // ===== 다운로드 버튼 =====
            Button downBtn = new Button(table, SWT.PUSH);
            downBtn.setText("다운로드");
            downBtn.addListener(SWT.Selection, ev -> {
                // Opens a save dialog pre-filled with the MP3's own name. The dialog asks before
                // overwriting, so the copy then replaces any existing file.
                FileDialog fd = new FileDialog(shell, SWT.SAVE);
                fd.setOverwrite(true);
                fd.setFilterExtensions(new String[]{"*.mp3"});
                fd.setFileName(data.file.getName());
                String target = fd.open();
                if (target != null) {
                    try {
                        java.nio.file.Files.copy(data.file.toPath(), Path.of(target),
                                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        MessageDialog.openInformation(shell, "저장 완료", "파일이 저장되었어요:\n" + target);
                    } catch (Exception ex) {
                        MessageDialog.openError(shell, "오류", "저장 실패: " + ex.getMessage());
                    }
                }
            });

            TableEditor ed2 = new TableEditor(table);
            ed2.grabHorizontal = true;
            ed2.minimumWidth = 90;
            ed2.horizontalAlignment = SWT.CENTER;
            ed2.setEditor(downBtn, item, downColIndex);
            rowEditors.add(ed2);
            rowButtons.add(downBtn);
        }
    }

    /**
     * Only buttons currently showing 정지 are changed; the download buttons are left as they are.
     */
    private void resetAllPlayButtonsToPlay() {
        for (Button b : rowButtons) {
            if (b != null && !b.isDisposed()) {
                // "정지" 상태인 버튼을 "재생"으로
                if ("정지".equals(b.getText())) {
                    b.setText("재생");
                }
            }
        }
    }

    /**
     * Records the playing file, its length and the start time, and sets up the bar on the UI
     * thread. It then replaces any running progress task with one that fires every 200 ms,
     * starting at once.
     */
    private void onPlayStarted(File f, long totalMs) {
        playingFile = f;
        playTotalMs = totalMs;
        playStartMs = System.currentTimeMillis();

        Display.getDefault().asyncExec(() -> {
            progressLabel.setText("재생 중: " + f.getName() + (totalMs > 0 ? " (" + formatMs(totalMs) + ")" : ""));
            progressBar.setMinimum(0);
            // The maximum is the length in ms, e.g. a 3-minute file gives 180000, or 100 when the
            // length is unknown.
            progressBar.setMaximum((int)(totalMs > 0 ? totalMs : 100));
            progressBar.setSelection(0);
        });

        cancelProgressTask();
        progressTask = progressExec.scheduleAtFixedRate(() -> {
            final File pf = playingFile;
            // After playback stops, the task does nothing on each tick until it is cancelled.
            if (pf == null) return;
            long elapsed = System.currentTimeMillis() - playStartMs;
            Display.getDefault().asyncExec(() -> {
                if (progressBar.isDisposed() || progressLabel.isDisposed()) return;
                // With a known length the bar shows elapsed milliseconds. With an unknown length
                // the bar advances by 3 and wraps at the maximum of 100 (e.g. 99 becomes 2),
                // giving a looping bar.
                if (playTotalMs > 0) {
                    // Clamps to the length so the bar stops at full when the timer runs past the
                    // end.
                    int sel = (int) Math.min(playTotalMs, elapsed);
                    progressBar.setSelection(sel);
                    progressLabel.setText("재생 중: " + pf.getName() + "  " + formatMs(elapsed) + " / " + formatMs(playTotalMs));
                } else {
                    // 길이 미상이면 그냥 불확정 진행 (0→100 순환)
                    int sel = (progressBar.getSelection() + 3) % progressBar.getMaximum();
                    progressBar.setSelection(sel);
                    progressLabel.setText("재생 중: " + pf.getName() + "  " + formatMs(elapsed));
                }
            });
        }, 0, 200, TimeUnit.MILLISECONDS);
    }

    /**
     * Clears the shared playback state and returns the display to idle. Widget updates are skipped
     * once the widgets are disposed, as happens during preDestroy.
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
        // 버튼 상태도 "재생"으로 초기화
        resetAllPlayButtonsToPlay();
    }

    /**
     * cancel(true) may interrupt a tick that is running. Calling it when no task exists does
     * nothing.
     */
    private void cancelProgressTask() {
        if (progressTask != null) {
            progressTask.cancel(true);
            progressTask = null;
        }
    }

    /**
     * Example: 65000 ms gives "01:05"; 3723000 ms gives s = 3723, m = 62 → 2, h = 1, s = 3, i.e.
     * "1:02:03". Negative input is treated as 0.
     */
    private static String formatMs(long ms) {
        if (ms < 0) ms = 0;
        long s = ms / 1000;
        long m = s / 60; s %= 60;
        long h = m / 60; m %= 60;
        if (h > 0) return String.format("%d:%02d:%02d", h, m, s);
        return String.format("%02d:%02d", m, s);
    }

    /**
     * Example: seq 12 gives 012_<base>.mp3, where base is Mp3Util.safeBase(text, 80). A seq above
     * 999 simply gets more digits.
     */
    private static String buildFileName(int seq, String text) {
        String base = Mp3Util.safeBase(text, 80);
        return String.format("%03d_%s.mp3", seq, base); // 001_xxx.mp3
    }

    /**
     * Returns the trimmed global prompt, or empty if the widget doesn't exist. It reads a widget,
     * so it must be called on the UI thread.
     */
    private String getGlobalImagePrompt() {
        return imagePromptText == null ? "" : imagePromptText.getText().trim();
    }

    /**
     * Marks the row as queued, reads the global prompt on the UI thread, then hands the request to
     * imagePool. The result path or the failure message is written to the row, and the table is
     * updated on the UI thread.
     */
    private void generateImageForRow(Mp3Item it) {
        it.setStatus("IMAGE_QUEUED");
        mp3Table.update(it, null);
        String globalPrompt = getGlobalImagePrompt(); // 전역 입력 읽기 (UI 스레드에서)

        imagePool.submit(() -> {
            try {
                // The seed is fixed on the first generation and reused, so regenerating a row
                // sends the same seed.
                if (it.getSeed() == null) it.setSeed(System.nanoTime());

                // Precedence: the row's own non-blank prompt, then a non-blank global prompt, then
                // the row's spoken text.
                String base = (it.getImagePrompt() != null && !it.getImagePrompt().isBlank())
                        ? it.getImagePrompt()
                        : (globalPrompt.isBlank() ? it.text : globalPrompt); // 빈값이면 항목 기본 프롬프트

                // Images are written to <outputDir>/images.
                Path outDir = Paths.get(getOutputBaseDir(), "images");
                Files.createDirectories(outDir);

                // The file name is the three-digit seq plus the title passed through safe, so
                // regenerating a row writes to the same path.
                Path out = callOllamaFlux(
                        ollamaUrl, ollamaModel,
                        base, it.getStyle(),
                        "1280x720", it.getSeed(),
                        outDir.resolve(String.format("%03d_%s.png", it.seq, safe(it.getTitle()))));

                it.setImagePath(out.toString());
                it.setStatus("IMAGE_OK");
                // The new file reuses the path of any earlier image for this row. That cache entry
                // is dropped and disposed, so the Preview column loads the new image on the next
                // update.
                Display.getDefault().asyncExec(() -> {
                    // 기존 캐시 무효화 후 새 썸네일 로드 유도
                    Image old = thumbnailCache.remove(out.toString());
                    if (old != null && !old.isDisposed()) old.dispose();
                    mp3Table.update(it, null);
                });
            } catch (Exception ex) {
                // The exception message is kept in the status after the IMAGE_FAIL: prefix.
                it.setStatus("IMAGE_FAIL: " + ex.getMessage());
                Display.getDefault().asyncExec(() -> {
                    mp3Table.update(it, null);
                    MessageDialog.openError(shell, "이미지 생성 오류", String.valueOf(ex.getMessage()));
                });
            }
        });
    }

    // ====== Ollama flux 텍스트→이미지 호출 (응답에서 base64 추출) ======
    private Path callOllamaFlux(String endpoint, String model, String prompt, String style, String size, Long seed,
            Path outPath) throws Exception {
        // Appends the style under a Style: heading when one is set, posts model, prompt, size and
        // seed as JSON, then scans the response line by line for an images array and decodes its
        // first string entry as Base64 into outPath.
        String merged = (style == null || style.isBlank()) ? prompt : prompt + "\n\nStyle:\n" + style;
        // Map.of has no fixed iteration order, so the JSON key order can vary. A seed of 0 is sent
        // when none is set.
        String payload = toJson(Map.of(
                "model", model,
                "prompt", merged,
                "size", (size == null || size.isBlank()) ? "1280x720" : size,
                "seed", (seed == null ? 0L : seed.longValue())));

        HttpURLConnection con = (HttpURLConnection) new URL(endpoint).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = con.getOutputStream()) {
            os.write(payload.getBytes(StandardCharsets.UTF_8));
        }
        // 간단 파싱: images[0] 문자열 찾아 base64 디코드
        List<String> imgs = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Parsing is purely textual: the array must open and close on the same line, '['
                // cannot be the first character (s > 0), and entries are split on commas and kept
                // only if they are quoted.
                if (line.contains("\"images\"")) {
                    int s = line.indexOf('[');
                    int e = line.lastIndexOf(']');
                    if (s > 0 && e > s) {
                        String inside = line.substring(s + 1, e);
                        for (String t : inside.split(",")) {
                            t = t.trim();
                            if (t.startsWith("\"") && t.endsWith("\""))
                                imgs.add(t.substring(1, t.length() - 1));
                        }
                    }
                }
            }
        }
        // If no usable entry is found, an IOException is thrown, which generateImageForRow records
        // as an IMAGE_FAIL status.
        if (imgs.isEmpty())
            throw new IOException("No image returned");
        byte[] png = Base64.getDecoder().decode(imgs.get(0));
        Files.createDirectories(outPath.getParent());
        Files.write(outPath, png);
        return outPath;
    }

    // 단순 JSON 빌더/이스케이프
    private String toJson(Map<String, Object> m) {
        // Numbers and booleans are written bare and everything else as an escaped string; e.g.
        // seed 42 and model flux give "seed":42 and "model":"flux", joined by commas in map order.
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (var e : m.entrySet()) {
            if (!first)
                sb.append(",");
            first = false;
            sb.append('"').append(escape(e.getKey())).append('"').append(':');
            Object v = e.getValue();
            if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else {
                sb.append('"').append(escape(String.valueOf(v))).append('"');
            }
        }
        return sb.append("}").toString();
    }

    /**
     * Backslashes are escaped first, so the backslashes added for quotes and control characters
     * are not doubled again.
     */
    private String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    private String getOutputBaseDir() {
        return outputDir.toString(); // ~/TtsOutputs/yyyyMMdd_HHmmss
    }

    /**
     * Collapses each run of characters outside ASCII letters, digits, '.', '_' and '-' into one
     * underscore; e.g. "Hello world!" becomes "Hello_world_", and Hangul text turns into
     * underscores.
     */
    private String safe(String s) {
        return s.replaceAll("[^a-zA-Z0-9._-]+", "_");
    }

    // ====== 모델 ======
    public static class Mp3Item {
        /**
         * Row model: seq, text and file are fixed at creation, while the image fields are filled
         * in when an image is generated for the row.
         */
        public final int seq;
        public final String text;
        public final File file;

        // ==== 이미지 파이프라인 메타 ====
        private String title;        // (단락 제목/표시용)
        private String prompt;       // (전체 본문 프롬프트/컨텍스트)
        private String style;        // 스타일 가이드 (멀티라인)
        /**
         * Set by generateImageForRow to IMAGE_QUEUED, IMAGE_OK, or IMAGE_FAIL followed by the
         * error message.
         */
        private String status;       // IMAGE_QUEUED/IMAGE_OK/IMAGE_FAIL...
        private String imagePrompt;  // ★ 행별 프롬프트 오버라이드
        private String imagePath;    // 생성된 이미지 경로
        private String audioPath;    // mp3 파일 경로
        /**
         * Null until generateImageForRow first runs for this row.
         */
        private Long   seed;         // 재현 seed

        public Mp3Item(int seq, String text, File file) {
            this.seq = seq;
            this.text = text;
            this.file = file;
            // The title defaults to the spoken text, so the image file name is built from it
            // unless setTitle changes it.
            this.title = text; // 이미지 파일 이름에 쓴다 (EpubAiImageViewPart 와 같이 기본값은 text)
        }

        // === accessors ===
        public String getTitle()        { return title; }
        public String getPrompt()       { return prompt; }
        public String getStyle()        { return style; }
        public String getStatus()       { return status; }
        public String getImagePrompt()  { return imagePrompt; }
        public String getImagePath()    { return imagePath; }
        public String getAudioPath()    { return audioPath; }
        public Long   getSeed()         { return seed; }

        public void setTitle(String v)        { this.title = v; }
        public void setPrompt(String v)       { this.prompt = v; }
        public void setStyle(String v)        { this.style = v; }
        public void setStatus(String v)       { this.status = v; }
        public void setImagePrompt(String v)  { this.imagePrompt = v; }
        public void setImagePath(String v)    { this.imagePath = v; }
        public void setAudioPath(String v)    { this.audioPath = v; }
        public void setSeed(Long v)           { this.seed = v; }
    }

}
