package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kr.co.galnetra.epub.solution.accessibility.HeadingRow;
import kr.co.galnetra.epub.solution.accessibility.NavXhtmlSync;
import kr.co.galnetra.epub.solution.accessibility.NavXhtmlWriter;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.apache.commons.io.FileUtils;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * EPUB 제목/Heading 편집 UI 파트.
 * <p>
 * - 제목/Heading 항목을 테이블 형태로 표시 - 각 행(TITLE, HEADING 등)은 파일, 타입, 태그, 텍스트로 구성 - 제목/heading 별 TOC 포함 여부(체크박스) 관리
 * 가능 - nav.xhtml 생성 및 동기화 지원
 * </p>
 *
 */
public class AccessibilityHeadingEditPart {

	@Inject
	MApplication application; // E4 애플리케이션 컨텍스트

	private TableViewer viewer; // JFace TableViewer (제목/Heading 목록을 테이블 형태로 보여줌)

	private List<HeadingRow> rows; // 표시 대상이 되는 HeadingRow 리스트 (파일별 타이틀/헤딩 정보)

	/**
	 * 파트 초기화 및 UI 생성
	 * 
	 * @param parent 부모 Composite (E4 파트 루트)
	 */
	@PostConstruct
	public void createControls(Composite parent) {
		// ===== 전체 레이아웃 =====
		GridLayoutFactory.fillDefaults().numColumns(1).applyTo(parent);

		// ===== 테이블 컨테이너 생성 (체크박스, 편집 가능 테이블) =====
		Table table = new Table(parent,
				SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE | SWT.CHECK);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		CheckboxTableViewer checkboxViewer = new CheckboxTableViewer(table);
		viewer = checkboxViewer;
		GridDataFactory.fillDefaults().grab(true, true).applyTo(viewer.getTable());

		// 체크박스 초기 상태 설정 (inToc 값 반영)
		checkboxViewer.setCheckStateProvider(new ICheckStateProvider() {
			@Override
			public boolean isGrayed(Object element) {
				return false; // 회색 처리 없음
			}

			@Override
			public boolean isChecked(Object element) {
				HeadingRow row = (HeadingRow) element;
				return row.isInToc(); // inToc 필드 값에 따라 체크
			}
		});

		// 체크박스 변경 시 inToc 값 갱신
		checkboxViewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				HeadingRow row = (HeadingRow) event.getElement();
				// The row's inToc is changed directly, with no copy. The table and rows stay in
				// step without a refresh.
				row.setInToc(event.getChecked()); // 체크 상태에 따라 inToc 값 변경
			}
		});

		// ===== 컬럼 생성 =====
		createColumns(viewer);

		// ===== 컨텐츠 프로바이더/입력 데이터 세팅 =====
		viewer.setContentProvider(ArrayContentProvider.getInstance());

		// Application context에서 편집 대상 HeadingRow 목록 복원
		IEclipseContext appCtx = application.getContext();
		@SuppressWarnings("unchecked")
		List<HeadingRow> list = (List<HeadingRow>) appCtx.get("headingRowsForEdit");
		// The list is copied so that sorting does not reorder the list held in the context. The
		// HeadingRow objects themselves are shared, so inToc edits are visible through the context
		// list too.
		rows = list != null ? new ArrayList<>(list) : new ArrayList<>();
		rows.sort(getHeadingRowComparator());

		// 현재 목차(nav.xhtml) 파일 경로 가져오기
		Path navPath = getCurrentNavFile().toPath();
		// Any failure to read or match nav.xhtml is ignored so the part still opens, with inToc as
		// restored from the context.
		try {
			NavXhtmlSync.syncInTocFromNav(navPath, rows); // nav.xhtml과 inToc 동기화
		} catch (Exception e) {
		}

		viewer.setInput(rows);
		viewer.refresh();

		// ===== 하단 버튼 영역 (nav.xhtml 생성, 저장) =====
		Composite btnArea = new Composite(parent, SWT.NONE);
		// Two columns, one for each button.
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 10;
		btnArea.setLayout(layout);
		GridDataFactory.fillDefaults().grab(true, false).align(SWT.END, SWT.CENTER).applyTo(btnArea);

		// ===== nav.xhtml 생성 버튼 =====
		Button btnNav = new Button(btnArea, SWT.PUSH);
		btnNav.setText("nav.xhtml생성");
		GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).applyTo(btnNav);
		btnNav.addListener(SWT.Selection, e -> {
			try {
				generateNav(); // nav.xhtml 생성 및 동기화
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});

		// ===== 저장 버튼 =====
		Button btnSave = new Button(btnArea, SWT.PUSH);
		btnSave.setText("저장 (소스에 반영)");
		GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).applyTo(btnSave);
	}

	/**
	 * nav.xhtml 생성 및 동기화 처리. 현재 rows를 기준으로 목차를 생성하고, 목차포함 여부(inToc)를 nav와 동기화.
	 */
	private void generateNav() throws Exception {
		// 현재 프로젝트의 OEBPS/Text 폴더 경로 확보
		String textPath = EpubBuildUtil.getProjectOEBPSSubFolder("Text");
		Path navPath = Path.of(textPath).resolve("nav.xhtml");

		// 현재 테이블에 표시된 rows를 기준으로 nav.xhtml 생성
		@SuppressWarnings("unchecked")
		List<HeadingRow> list = (List<HeadingRow>) viewer.getInput();
		if (list != null && !list.isEmpty()) {
			// The nav is written from the sorted rows and then read back into inToc, so the
			// checkboxes show exactly what ended up in the file.
			NavXhtmlWriter.writeNav(navPath, list, getHeadingRowComparator());
			NavXhtmlSync.syncInTocFromNav(navPath, list); // nav와 inToc 동기화
			viewer.refresh();
		} else {
			// Nothing is written when there are no rows, so an existing nav.xhtml is left
			// untouched.
			GomsLogPart.log("[Nav생성] 헤딩 정보가 없습니다.");
		}
	}

	/**
	 * 테이블의 각 컬럼 생성 및 에디팅 지원 (파일, 타입, 태그, 텍스트). 첫 번째 컬럼은 체크박스(TOC) 표시/편집용.
	 */
	private void createColumns(TableViewer viewer) {
		// ===== TOC(체크박스) 컬럼 =====
		TableViewerColumn tocCol = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn tc = tocCol.getColumn();
		tc.setWidth(50); // 좁게
		tc.setText("TOC");
		tc.setResizable(true);
		tc.setMoveable(true);

		tocCol.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// With SWT.CHECK the checkbox sits in the first column, so this column shows no
				// text.
				return null; // 레이블 없이 체크박스만 표시
			}
		});

		// ===== 파일명 컬럼 =====
		TableViewerColumn colFile = new TableViewerColumn(viewer, SWT.LEFT);
		colFile.getColumn().setText("파일");
		colFile.getColumn().setWidth(220);
		colFile.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				HeadingRow row = (HeadingRow) element;
				return row.getFile().getName();
			}
		});

		// ===== 타입 컬럼 =====
		TableViewerColumn colType = new TableViewerColumn(viewer, SWT.LEFT);
		colType.getColumn().setText("타입");
		colType.getColumn().setWidth(80);
		colType.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				HeadingRow row = (HeadingRow) element;
				return row.getRowType().name(); // TITLE/HEADING 구분
			}
		});

		// ===== 태그명 컬럼 =====
		TableViewerColumn colTag = new TableViewerColumn(viewer, SWT.LEFT);
		colTag.getColumn().setText("태그");
		colTag.getColumn().setWidth(60);
		colTag.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				HeadingRow row = (HeadingRow) element;
				return row.getTagName();
			}
		});

		// ===== 텍스트 컬럼 =====
		TableViewerColumn colText = new TableViewerColumn(viewer, SWT.LEFT);
		colText.getColumn().setText("텍스트");
		colText.getColumn().setWidth(400);
		colText.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				HeadingRow row = (HeadingRow) element;
				return row.getText();
			}
		});

		// ===== TOC 컬럼에 체크박스 편집 기능 부여 =====
		tocCol.setEditingSupport(new EditingSupport(viewer) {
			@Override
			protected CellEditor getCellEditor(Object element) {
				return new CheckboxCellEditor(viewer.getTable());
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			protected Object getValue(Object element) {
				return ((HeadingRow) element).isInToc();
			}

			@Override
			protected void setValue(Object element, Object value) {
				HeadingRow row = (HeadingRow) element;
				// The refresh is what makes the check state provider pick up the new value for
				// this row.
				row.setInToc((Boolean) value);
				viewer.update(row, null);
			}
		});
	}

	/**
	 * 편집된 제목/heading 내용을 실제 소스 XHTML 파일에 반영. <title> 및 각 <h1~h5> 태그의 텍스트 교체 가능.
	 */
	private void saveToSource() {
		if (rows == null || rows.isEmpty())
			return;

		// 파일별로 rows를 그룹화하여 각각 처리
		Map<File, List<HeadingRow>> byFile = rows.stream().collect(Collectors.groupingBy(HeadingRow::getFile));

		for (Map.Entry<File, List<HeadingRow>> entry : byFile.entrySet()) {
			File file = entry.getKey();
			List<HeadingRow> fileRows = entry.getValue();
			// Each file is parsed and written on its own, so a failure in one file does not stop
			// the others.
			try {
				Document doc = Jsoup.parse(file, StandardCharsets.UTF_8.name());

				// 1. TITLE row → <head> <title> 태그 교체/생성
				List<HeadingRow> titleRows = fileRows.stream()
						.filter(r -> r.getRowType() == HeadingRow.RowType.TITLE)
						.collect(Collectors.toList());

				if (!titleRows.isEmpty()) {
					// Any further TITLE rows for the same file are ignored.
					HeadingRow tr = titleRows.get(0); // 파일당 1개만 사용
					String newTitle = tr.getText() != null ? tr.getText() : "";

					Element titleEl = doc.selectFirst("head > title");
					if (titleEl == null) {
						// <title> 태그가 없으면 head 하위에 새로 생성
						Element head = doc.selectFirst("head");
						// A document without <head> gets no title at all.
						if (head != null) {
							head.appendElement("title").text(newTitle);
						}
					} else {
						// 기존 <title> 태그 텍스트 교체
						titleEl.text(newTitle);
					}
				}

				// 2. HEADING row → h1~h5 중 해당 index별 교체
				Elements headings = doc.select("h1, h2, h3, h4, h5");
				List<HeadingRow> headingRows = fileRows.stream()
						.filter(r -> r.getRowType() == HeadingRow.RowType.HEADING)
						.collect(Collectors.toList());

				for (HeadingRow hr : headingRows) {
					// The index is the position among h1 to h5 in document order. h6 is not
					// counted, so an index never refers to one.
					int idx = hr.getIndex();
					if (idx >= 0 && idx < headings.size()) {
						Element hEl = headings.get(idx);
						hEl.text(hr.getText() != null ? hr.getText() : "");
					}
					// h1~h5 범위를 벗어난 index는 무시(문서 구조 유지)
				}

				// 3. 변경된 내용 저장
				FileUtils.writeStringToFile(file, doc.outerHtml(), StandardCharsets.UTF_8);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		System.out.println("제목/Heading 변경 내용이 소스에 반영되었습니다.");
	}

	private Comparator<HeadingRow> getHeadingRowComparator() {
		// Sort keys: cover=1, nav=2, loi=3, lot=4, author=5, then chapter files, then everything
		// else at Integer.MAX_VALUE. Ties keep their incoming order because List.sort is stable,
		// so rows from one file stay in the order they were loaded.
		return Comparator.comparingInt(row -> {
			String name = row.getFile().getName().toLowerCase();

			// 최우선순위: 특정 처리
			if (name.equals("cover.xhtml"))
				return 1;
			if (name.equals("nav.xhtml"))
				return 2;
			if (name.equals("loi.xhtml"))
				return 3;
			if (name.equals("lot.xhtml"))
				return 4;
			if (name.equals("author.xhtml"))
				return 5;

			// chapter 1~9/10~19 등은 파일명에서 순서 추출
			if (name.startsWith("chapter")) {
				// 숫자만 추출 (chapter10-1.xhtml => 10, 1)
				int[] parts = extractChapterNumbers(name);
				// 큰 오프셋을 더해 chapter가 특정 파일들 뒤에 오게
				return 100000 + parts[0] * 1000 + parts[1];
			}

			// 그 외 기본: 가장 뒤로
			return Integer.MAX_VALUE;
		});
	}

	/**
	 * Returns {main, sub}. For example, "chapter10-1.xhtml" gives {10, 1}, which sorts with key
	 * 100000 + 10*1000 + 1 = 110001. "chapter2.xhtml" gives {2, 0}, which is key 102000.
	 */
	private int[] extractChapterNumbers(String name) {
		// chapter10-1.xhtml → 10, 1
		// chapter2.xhtml → 2, 0
		String numbers = name.replace("chapter", "").replace(".xhtml", "");
		int main = 0, sub = 0;
		// A part with no digits makes parseInt("") throw. A trailing "-" as in "chapter3-.xhtml"
		// leaves no tokens[1]. Both cases land in the fallback, which sorts after every
		// well-formed chapter but still before files that are not chapters.
		try {
			if (numbers.contains("-")) {
				String[] tokens = numbers.split("-");
				main = Integer.parseInt(tokens[0].replaceAll("[^0-9]", ""));
				sub = Integer.parseInt(tokens[1].replaceAll("[^0-9]", ""));
			} else {
				main = Integer.parseInt(numbers.replaceAll("[^0-9]", ""));
			}
		} catch (Exception e) {
			// fallback: 비정상 데이터 처리 (큰 값 할당)
			return new int[] { 999999, 999999 };
		}
		return new int[] { main, sub };
	}

	/** 파트 dispose 처리 (리소스 해제 등) */
	@PreDestroy
	public void dispose() {
		// 추가적인 리소스 해제 필요 시 구현
	}

	/**
	 * 현재 프로젝트의 nav.xhtml 파일 객체 반환
	 */
	private File getCurrentNavFile() {
		String contentNavPath = EpubBuildUtil.getProjectOEBPSNavFile();
		return new File(contentNavPath);
	}

}
