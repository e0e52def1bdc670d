package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kr.co.galnetra.epub.managers.EpubPartManager;
import kr.co.galnetra.epub.solution.ace.AceCheckJob;
import kr.co.galnetra.epub.solution.dialogs.EpubViewerDialog;
import kr.co.galnetra.epub.solution.jobs.EpubCheckJob;
import kr.co.galnetra.epub.solution.preferences.EpubPreferenceManager;
import kr.co.galnetra.epub.solution.providers.TableLabelProvider;
import kr.co.galnetra.epub.solution.ui.EpubItem;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.progress.ProgressMonitorJobsDialog;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.progress.IProgressConstants;
import org.osgi.service.prefs.Preferences;

/**
 * EPUB 파일 목록을 테이블 형태로 관리 및 출력하는 UI 컴포넌트 클래스.
 * <p>
 * - 사용자는 테이블에서 EPUB 파일 목록을 확인할 수 있음.
 * - 파일명 검색(필터링) 기능 제공
 * - 각 파일에 대해 '열기', '유효성검증', '접근성검증' 버튼 제공
 * - 정렬/새로고침/폴더 열기 기능 포함
 * </p>
 * 주요 기능:
 * <ul>
 *   <li>EPUB 파일 정렬 및 목록 갱신</li>
 *   <li>파일명 키워드 필터링</li>
 *   <li>EPUB 유효성 검증 및 접근성 검증 실행</li>
 *   <li>파일 열기 및 미리보기 창 실행</li>
 *   <li>파일 포함 폴더 열기</li>
 *   <li>진행상태 표시 및 결과 Part로 시각화</li>
 * </ul>
 * 사용 기술:
 * <ul>
 *   <li>SWT/JFace UI (TableViewer, TableEditor 등)</li>
 *   <li>Eclipse 4 모델 (EModelService, EPartService 등)</li>
 *   <li>Java NIO, Streams</li>
 *   <li>백그라운드 작업 (Job, ProgressMonitorJobsDialog)</li>
 * </ul>
 */
public class EpubTableViewerPart {

	/**
	 * UI 구성 요소
	 */
	private TableViewer tableViewer;          // EPUB 파일 목록을 표시할 테이블
	/**
	 * Raw input for applyFilter, which rebuilds the rows from this list on every keystroke.
	 */
	private Text searchText;                  // 파일명 검색 필터
	private boolean sortAscending = true;     // 정렬 기준 (ASC/DESC)
	/**
	 * Holds every .epub in the publish folder, already sorted by modification time. Filtering
	 * copies from it and never changes it, so clearing the search restores the full list without
	 * reading the disk again.
	 */
	private List<File> allEpubFiles = new ArrayList<>(); // EPUB 파일 전체 목록을 보관할 리스트
	private Color backgroundColor;
	/**
	 * Each row adds three editors: open, validate and accessibility. applyFilter disposes all of
	 * them before rebuilding, or the old buttons would stay over rows that no longer exist.
	 */
	private List<TableEditor> editors = new ArrayList<>(); // 각 버튼용 editor 객체들 리스트 : tableRefresh 에 필요

	@Inject
	private EPartService partService;    // Part 관리 (열기 동작 시 결과 전달)

	@Inject
	EModelService modelService; 		// Part 관리

	@Inject
	MApplication application; 			// Part 관리

	@Inject
	IEclipseContext context;

	@PostConstruct
	public void createControls(Composite parent) {

		Shell shell = parent.getShell();

		// Replaces the injected service with the one looked up from this part's context.
		partService = context.get(EPartService.class);

		backgroundColor = new Color(parent.getDisplay(), 220, 235, 250);     // 연한 파란색 (틸블루 ++)

		// 전체 레이아웃
		parent.setLayout(new GridLayout(1, false));

		// [1] 상단에는 파일이름으로 검색할 수 있는 입력창 생성
		searchText = new Text(parent, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL | SWT.BORDER); // 검색용 텍스트 입력창 (검색/취소 아이콘 + 테두리)
		searchText.setMessage("파일명 검색..."); // 기본 안내 문구 설정
		searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false)); // 가로 전체 채움, 세로 중앙 정렬

		// Fires on every change, including the cancel icon clearing the text, and rebuilds every
		// row and button each time.
		searchText.addModifyListener(e -> applyFilter(shell)); // 텍스트 변경 시 필터링 적용

		// [2] 테이블 생성
		tableViewer = new TableViewer(parent,
				SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		Table table = tableViewer.getTable();

		table.setHeaderVisible(true); // 헤더 컬럼 표시 설정
		table.setLinesVisible(true);  // 행 구분선 표시
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true)); // 셀 채우기
		table.setHeaderBackground(backgroundColor);  //table header background color

		// [3] 테이블 컬럼 설정 (제목 및 너비)
		tableViewer.setContentProvider(ArrayContentProvider.getInstance()); // 배열 데이터 사용 (List<EpubItem>)
		tableViewer.setLabelProvider(new TableLabelProvider());             // 라벨 출력을 위한 커스텀 Provider

		// Both arrays must keep the same length and order. applyFilter places buttons at column
		// indices 3, 4 and 5, which assumes this order.
		String[] titles = {"No", "EPUB", "Date", "열기", "유효성검증", "접근성검증"};    // 컬럼 제목
		int[] widths = {40, 260, 160, 80, 110, 110};                // 컬럼 너비 (초기값)

		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn(table, SWT.CENTER); // 가운데 정렬로 생성
			column.setText(titles[i]);                             // 컬럼 제목 설정
			column.setWidth(widths[i]);                            // 너비 설정
			column.setResizable(false);                            // 크기 조정 비활성화
			column.setMoveable(false);                             // 이동 비활성화
		}

		// 행 더블클릭 시 EPUB 뷰어 실행
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Rows hold EpubItem, not File. It is unwrapped here so the same viewer dialog
				// path is used.
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				Object selected = selection.getFirstElement();
				// 테이블 행의 데이터는 EpubItem 이므로 실제 파일로 변환
				if (selected instanceof EpubItem epubItem) {
					selected = epubItem.getFile();
				}

				if (selected instanceof File epubFile) {
					// Uses the display's active shell, not the part's shell captured in
					// createControls.
					Shell shell = Display.getDefault().getActiveShell();
					EpubViewerDialog dialog = new EpubViewerDialog(shell, epubFile); // EPUB 뷰어 대화상자 실행
					Color backgroundColor = new Color(shell.getDisplay(), 220, 235, 250);     // 연한 파란색 (틸블루 ++)
					dialog.setTitleAreaColor(backgroundColor.getRGB());
					dialog.open();
				}
			}
		});

		// [4] 하단 버튼 영역 (Reload, Sort 토글 버튼)
		Composite buttonComposite = new Composite(parent, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Two columns: the growing left cell takes the Reload/Sort group, and the fixed right cell
		// takes the folder button.
		GridLayout gl = new GridLayout(2, false); // 2열 배치 (좌측 버튼 그룹 + 우측 폴더 열기 버튼)
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.horizontalSpacing = 10;
		buttonComposite.setLayout(gl);

		Composite leftGroup = new Composite(buttonComposite, SWT.NONE);
		leftGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		RowLayout rl = new RowLayout(SWT.HORIZONTAL);
		rl.spacing = 10;
		rl.center = true;
		leftGroup.setLayout(rl);

		Button reloadButton = new Button(leftGroup, SWT.PUSH);
		reloadButton.setText("Reload");
		reloadButton.addListener(SWT.Selection, e -> refreshTree(shell)); // Reload 클릭 시 새로고침

		Button sortButton = new Button(leftGroup, SWT.PUSH);
		sortButton.setText("Sort: ASC");
		sortButton.addListener(SWT.Selection, e -> {
			// Sorting happens only when files are loaded, so the toggle reloads from disk instead
			// of re-sorting in place.
			sortAscending = !sortAscending; // 정렬 기준 토글
			sortButton.setText(sortAscending ? "Sort: ASC" : "Sort: DESC");
			refreshTree(shell); // 정렬 재실행
		});

		// 우측 폴더 열기 버튼
		Button openFolderButton = new Button(buttonComposite, SWT.PUSH);
		openFolderButton.setText("폴더 열기");
		openFolderButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		openFolderButton.addListener(SWT.Selection, e -> {
			try {
				// 설정값 가져오기
				Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");

				// Used only when the preference is unset. This path is built from preferences
				// here, separately from getPublishFullPath used by refreshTree.
				String projectName = prefs.get("ebook_project_name", "GomsBook");
				String publishPath = prefs.get("ebook_publish_folder", "C:\\1004.GomsBook\\02.Publish");

				// 전체 경로 생성
				File resultDir = new File(publishPath, projectName);

				// A missing folder is created rather than reported. The warning appears only when
				// mkdirs fails.
				if (!resultDir.exists()) {
					boolean created = resultDir.mkdirs();
					if (!created) {
						MessageDialog.openWarning(shell, "폴더 열기", "EPUB 결과 폴더를 찾을 수 없습니다.\n" + resultDir.getAbsolutePath());
						return;
					}
				}

				// OS 기본 파일 탐색기 열기
				Program.launch(resultDir.getAbsolutePath());

			} catch (Exception ex) {
				MessageDialog.openError(shell, "폴더 열기 실패", ex.getMessage());
			}
		});

		// Must run after searchText and tableViewer exist, because applyFilter reads both.
		refreshTree(shell); // 최초 실행 시 EPUB 파일 목록 로딩
	}

	/**
	 * EPUB 대화상자에 배경 이미지 설정하는 유틸 메서드
	 */
	private void setTitleAreaImage(EpubViewerDialog dialog) {
		try {
			ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin("epubtest03",
					"resources/ad_banner_1280.jpg");
			Image bgImage = descriptor.createImage();
			dialog.setTitleImage(bgImage); // 대화상자 상단 타이틀 영역 이미지 설정

			// 배경 이미지 리소스 해제 (대화상자 종료 시)
			dialog.getShell().addListener(SWT.Dispose, e -> bgImage.dispose());
		} catch (Exception e) {
			// 예외 무시: 이미지 설정 실패해도 기능은 계속 동작
		}
	}

	/**
	 * 출력 경로에서 EPUB 파일 목록을 새로고침하고 정렬/필터 적용 + 버튼 표시(isDisposed)
	 */

	private void refreshTree(Shell shell) {
		String path = EpubPreferenceManager.getInstance().getPublishFullPath();
		getEpubFiles(shell, path);
	}

	private void getEpubFiles(Shell shell, String path) {
		// EPUB 확장자 파일만 수집하고 사용자 설정 기준으로 정렬
		File dir = new File(path);
		// No early return. For a missing path or non-directory, listFiles returns null, so the
		// branch below also ends with an empty list.
		if (!dir.exists() || !dir.isDirectory()) {
			allEpubFiles = Collections.emptyList();
		}

		// EPUB 확장자 파일만 필터링
		File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".epub"));

		if (files == null) {
			allEpubFiles = Collections.emptyList();
		} else {
			// 날짜 기준 정렬 (오름차순/내림차순)
			allEpubFiles = Arrays.stream(files)
					.sorted((f1, f2) -> {
						// Negating the comparison reverses the order. Files with equal timestamps
						// compare equal and keep the order listFiles gave them, which has no
						// guaranteed order.
						int cmp = Long.compare(f1.lastModified(), f2.lastModified());
						return sortAscending ? cmp : -cmp;
					})
					.collect(Collectors.toList());
		}

		applyFilter(shell); // 필터 적용
	}

	@Focus
	public void setFocus() {
	}

	/**
	 * 파일 이름 검색 결과를 테이블에 적용하고 버튼도 같이 추가.
	 */
	private void applyFilter(Shell shell) {

		// 1. 기존 editor(버튼) 제거
		for (TableEditor editor : editors) {
			// TableEditor.dispose does not dispose the control it positions. The button is
			// disposed first, then the editor.
			if (editor.getEditor() != null && !editor.getEditor().isDisposed()) {
				editor.getEditor().dispose();
			}
			editor.dispose();
		}
		editors.clear();

		// 2. 필터링 및 테이블 데이터 갱신
		String keyword = searchText.getText().trim().toLowerCase();
		List<File> filtered = allEpubFiles.stream()
				.filter(file -> file.getName().toLowerCase().contains(keyword))
				.collect(Collectors.toList());

		tableViewer.getTable().removeAll();  // 데이터 모델 및 테이블 컨트롤 초기화

		List<EpubItem> items = new ArrayList<>();
		// "No" is the position in the filtered list, so numbering restarts after a search.
		// Example: if only the 3rd of 5 files matches, it is shown as 1.
		for (int i = 0; i < filtered.size(); i++) {
			File file = filtered.get(i);
			// 날짜 포맷 변경
			long lastModified = file.lastModified(); // 밀리초
			Date date = new Date(lastModified);
			Instant instant = date.toInstant();
			ZoneId zoneId = ZoneId.systemDefault();
			LocalDateTime localDateTime = instant.atZone(zoneId).toLocalDateTime();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			String formattedDate = localDateTime.format(formatter);

			items.add(new EpubItem(i + 1, file.getName(), formattedDate, "열기", "유효성검증", "접근성검증", file));
		}

		// The table is not SWT.VIRTUAL, so setInput creates every TableItem now. getItems below
		// therefore returns one item per EpubItem, with the element in getData.
		tableViewer.setInput(items);  // 테이블에 반영

		// 3. 줄 단위 버튼 등록 (직접 Table에서 반복)
		Table table = tableViewer.getTable();

		TableItem[] itemsArr = table.getItems();  // ✅ 실제 SWT Table의 TableItem 배열
		System.out.println("Table Rows : " + itemsArr.length);

		for (int i = 0; i < itemsArr.length; i++) {
			TableItem item = itemsArr[i];
			EpubItem epubItem = (EpubItem) item.getData();

			// [열기]
			TableEditor editor_open = new TableEditor(table);
			Button openBtn = new Button(table, SWT.PUSH);
			openBtn.setText("열기");
			openBtn.pack();
			editor_open.grabHorizontal = true;
			// grabHorizontal stretches the button to the column width, so the pack size only
			// matters until the editor lays it out.
			editor_open.setEditor(openBtn, item, 3);	// 3: '열기' 컬럼 위치
			editors.add(editor_open); // 반드시 필요: editor 객체 누적리스트에 추가 --- tableviewer refresh 시
			// EPUB뷰어 출력
			openBtn.addListener(SWT.Selection, e -> {
				// epubItem is captured per row, so each button opens its own file even after later
				// filters.
				EpubViewerDialog dialog = new EpubViewerDialog(shell, epubItem.getFile());
				Color backgroundColor = new Color(shell.getDisplay(), 220, 235, 250);     // 연한 파란색 (틸블루 ++)
				dialog.setTitleAreaColor(backgroundColor.getRGB());
				dialog.open();
			});

			// [유효성검증]
			TableEditor editor_valid = new TableEditor(table);
			Button validateBtn = new Button(table, SWT.PUSH);
			validateBtn.setText("유효성검증");
			validateBtn.pack();
			editor_valid.grabHorizontal = true;
			editor_valid.setEditor(validateBtn, item, 4); // 4: '유효성검증' 컬럼 위치
			editors.add(editor_valid); // 반드시 필요: editor 객체 누적리스트에 추가 --- tableviewer refresh 시
			validateBtn.addListener(SWT.Selection, e -> {
				// Deferred so the job and progress dialog are started after the click event has
				// finished.
				Display.getDefault().asyncExec(() -> runEpubCheckWithJob(shell, epubItem.getFile()));
			});

			// [접근성검증]
			TableEditor editor_ace = new TableEditor(table);
			Button aceBtn = new Button(table, SWT.PUSH);
			aceBtn.setText("접근성검증");
			aceBtn.pack();
			editor_ace.grabHorizontal = true;
			editor_ace.setEditor(aceBtn, item, 5);		// 5: '접근성검증' 컬럼 위치
			editors.add(editor_ace); // 반드시 필요: editor 객체 누적리스트에 추가  --- tableviewer refresh 시
			// ACE 접근성검증 실행
			aceBtn.addListener(SWT.Selection, e -> {
				Display.getDefault().asyncExec(() -> runAceCheckWithJob(shell, epubItem.getFile()));
			});

		}

	}

	/**
	 * Runs the check on a forked thread with no cancel. The runnable is off the UI thread, so
	 * every UI call inside goes through asyncExec.
	 */
	public void runEpubCheckWithProgress(Shell parentShell, File epubFile) {
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(parentShell);

		try {
			dialog.run(true, false, monitor -> {
				monitor.beginTask("EPUB 검사 중입니다...", IProgressMonitor.UNKNOWN);

				try {
					String output = runEpubCheck(epubFile); // 실제 처리
					// UI 작업으로 전환: Part 열기
					Display.getDefault().asyncExec(() -> {
						showResultInPart("[유효성검증] " + epubFile.getName() , output);
					});
				} catch (Exception e) {
					Display.getDefault().asyncExec(() -> {
						showResultInDialog(parentShell, "오류", e.getMessage());
					});
				}

				monitor.done();
			});
		} catch (InvocationTargetException | InterruptedException e) {
			e.printStackTrace();
			// showResultInDialog already posts to the UI thread itself.
			showResultInDialog(parentShell, "오류", e.getMessage());
		}
	}

	private void runEpubCheckWithJob(Shell parentShell, File epubFile) {

		ProgressMonitorJobsDialog dlg = new ProgressMonitorJobsDialog(parentShell);
		dlg.setCancelable(false);   // 취소 불가(원하면 true로)
		// With blocking off, open returns right away instead of running a nested event loop until
		// the dialog closes.
		dlg.setBlockOnOpen(false);  // ✅ 핵심: 다이얼로그가 작업 종료까지 막지 않게

		EpubCheckJob job = new EpubCheckJob(epubFile, (fileName, output) -> {
			// UI 작업(Part 열기)
			showResultInPart(fileName, output);
		});

		job.setUser(true);          // “사용자 작업”으로 표시(진행창에 잘 매칭)
		job.setPriority(Job.LONG);
		// Ties the job's progress to the open progress dialog rather than only the progress view.
		job.setProperty(IProgressConstants.PROPERTY_IN_DIALOG, Boolean.TRUE);

		// 작업이 끝났을 때 다이얼로그를 닫히게
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				// done() can be called from a worker thread, so closing is posted to the UI
				// thread. This method runs on the UI thread, so the posted close cannot run before
				// dlg.open below returns. The shell check covers a dialog that is already
				// disposed.
				Display.getDefault().asyncExec(() -> {
					if (dlg.getShell() != null && !dlg.getShell().isDisposed()) {
						dlg.close();
					}
				});
			}
		});

		job.schedule();

		// ✅ blockOnOpen=false 이므로 open 후 즉시 리턴되지만,
		// 내부에서 Job을 이미 schedule 했으므로 진행창은 close 이벤트로 닫힘.
		dlg.open();
	}

	/**
	 * [내부 로직 분리]
	 * EPUB 파일을 epubcheck에 넣어 검증 수행하고 결과 문자열 반환.
	 */
	public String runEpubCheck(File epubFile) throws IOException, InterruptedException {
		String epubcheckDir = EpubBuildUtil.getProjectPath() + "/epubcheck-5.2.1";
		System.out.println("epubcheckDir : " + epubcheckDir);

		String classpath = String.join(File.pathSeparator,
				epubcheckDir + "/epubcheck.jar",
				epubcheckDir + "/lib/*");

		ProcessBuilder pb = new ProcessBuilder(
				"java",
				"-Dfile.encoding=UTF-8",
				"-cp", classpath,
				"com.adobe.epubcheck.tool.Checker",
				epubFile.getAbsolutePath()
		);

		// Runs from the epubcheck folder so relative paths it uses resolve there.
		pb.directory(new File(epubcheckDir));
		// Merges stderr into stdout so a single reader drains both. Otherwise a full stderr pipe
		// could stall the child while this thread waits on stdout.
		pb.redirectErrorStream(true);
		Process process = pb.start();

		BufferedReader reader = new BufferedReader(
				new InputStreamReader(process.getInputStream(), Charset.forName("MS949"))
		);

		StringBuilder output = new StringBuilder();
		String line;
		// Reads to end-of-stream before waitFor. Waiting first could hang once the pipe buffer
		// fills. The combined text is returned whatever the exit status.
		while ((line = reader.readLine()) != null) {
			output.append(line).append("\n");
		}

		process.waitFor();
		return output.toString();
	}

	/**
	 * 결과를 대화상자로 출력
	 */
	private void showResultInDialog(Shell shell, String title, String message) {
		Display.getDefault().asyncExec(() ->
				MessageDialog.openInformation(shell, "EPUB 검사 결과 - " + title, message));
	}

	/**
	 * [UI 담당]
	 * EPUB 검사 결과를 Part 형태로 출력
	 */
	public void showResultInPart(String title, String message) {
		// Contribution URI passed through to EpubPartManager to pick the result part type.
		String targetContributionURI = "EpubCheckResultPart";
		EpubPartManager.getInstance().addPreviewPart(application, partService, modelService, targetContributionURI, title, message);
	}


	// [접근성] html 결과물을 담을 part 출력 메서드
	public void showAceReportInPart(String title, File reportHtmlFile) {
		String targetContributionURI = "AceReportPart";
		// The message argument carries the report file's absolute path, not report text.
		EpubPartManager.getInstance().addPreviewPart(application, partService, modelService, targetContributionURI, title, reportHtmlFile.getAbsolutePath());
	}

	private void runAceCheckWithJob(Shell parentShell, File epubFile) {

		ProgressMonitorJobsDialog dlg = new ProgressMonitorJobsDialog(parentShell);
		dlg.setCancelable(false);
		dlg.setBlockOnOpen(false);

		AceCheckJob job = new AceCheckJob(epubFile, (fileName, reportHtml) -> {
			// UI 작업(Part 열기)
			if (reportHtml == null) {
				showResultInPart("[접근성검증] " + fileName, "report.html을 찾지 못했습니다. (ACE 실행 실패 또는 출력 폴더 확인)");
			} else {
				showAceReportInPart("[접근성검증] " + fileName, reportHtml);
			}
		});

		job.setUser(true);
		job.setPriority(Job.LONG);
		job.setProperty(IProgressConstants.PROPERTY_IN_DIALOG, Boolean.TRUE);

		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				Display.getDefault().asyncExec(() -> {
					if (dlg.getShell() != null && !dlg.getShell().isDisposed()) {
						dlg.close();
					}
				});
			}
		});

		job.schedule();
		// The job was scheduled before this call. Closing is driven by the done listener, not by
		// this method.
		dlg.open(); // blockOnOpen(false)라서 즉시 리턴
	}
}
