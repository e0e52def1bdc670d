/*
 * Shows the title and heading rows of EPUB XHTML files in an Eclipse e4 checkbox table, where the
 * user picks which rows go into the table of contents and then writes nav.xhtml from those
 * choices. On creation the rows come from the application context under "headingRowsForEdit", are
 * copied into a local list, get their inToc flags read back from the project's existing nav file,
 * and are sorted. Checkbox clicks and the TOC cell editor write straight into each row's inToc
 * flag, and the check marks are read back from that flag. Two toggle buttons add or remove viewer
 * filters that read the shared hide flags and duplicate-keep map. The nav button writes the file,
 * syncs the flags from the written file, and refreshes the editor view of it.
 */
package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kr.co.galnetra.epub.policy.TextOrderPolicy;
import kr.co.galnetra.epub.solution.accessibility.HeadingRow;
import kr.co.galnetra.epub.solution.accessibility.NavXhtmlSync;
import kr.co.galnetra.epub.solution.accessibility.NavXhtmlWriter;
import kr.co.galnetra.epub.solution.utils.CommonUtil;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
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
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class AccessibilityHeadingEditPart {

	@Inject
	MApplication application;
    @Inject IEventBroker eventBroker;

	private TableViewer viewer;
	private List<HeadingRow> rows;
	private boolean hideTitle = false;
	private boolean hideDupText = false;
	private ViewerFilter titleFilter;
	private ViewerFilter dupTextFilter;
	/**
	 * Keyed by object identity, so two rows that are equal by equals still get separate keep
	 * decisions. It is filled only by recomputeDupKeepMap, and the duplicate filter shows any row
	 * that has no entry.
	 */
	private final Map<HeadingRow, Boolean> dupKeepMap = new IdentityHashMap<>();

	@PostConstruct
	public void createControls(Composite parent) {
		GridLayoutFactory.fillDefaults().numColumns(1).applyTo(parent);

		// 체크박스 테이블
		Table table = new Table(parent,
				SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION | SWT.CHECK);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		CheckboxTableViewer checkboxViewer = new CheckboxTableViewer(table);
		this.viewer = checkboxViewer;
		GridDataFactory.fillDefaults().grab(true, true).applyTo(viewer.getTable());

		// 체크 상태 관리 (setChecked 호출 없이 inToc 기반으로 반영)
		checkboxViewer.setCheckStateProvider(new ICheckStateProvider() {
			@Override
			public boolean isGrayed(Object element) {
				return false; // 회색 상태 미사용
			}

			@Override
			public boolean isChecked(Object element) {
				HeadingRow r = (HeadingRow) element;
				return r.isInToc();
			}
		});

		// 사용자가 체크박스를 클릭할 때 즉시 inToc 업데이트
		checkboxViewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				HeadingRow r = (HeadingRow) event.getElement();
				r.setInToc(event.getChecked());
			}
		});

		createColumns(viewer);

		viewer.setContentProvider(ArrayContentProvider.getInstance());
		IEclipseContext appCtx = application.getContext();
		List<HeadingRow> list = (List<HeadingRow>)appCtx.get("headingRowsForEdit");
		// The list is copied so that sorting and filtering do not reorder the context's list, but
		// the HeadingRow objects are shared, so inToc changes are visible through both lists.
		this.rows = list != null ? new ArrayList<>(list) : new ArrayList<>();

		// 오픈 시 nav.xhtml 기존 체크 상태 반영 (소스 파일을 건드리지 않고 읽기만)
		Path navPath = getCurrentNavFile().toPath();
		try {
			// If the nav file is missing or unreadable, the exception is swallowed and the rows
			// keep the inToc values they arrived with.
			NavXhtmlSync.syncInTocFromNav(navPath, rows);
		} catch (Exception ex) {
			// 조용히 무시
		}

		// Sorting happens after the sync, and this order is also the order in which
		// recomputeDupKeepMap decides which copy of a repeated text is the first one.
		rows.sort(TextOrderPolicy.headingRowComparator());


		this.titleFilter = this.createTitleFilter();
		// The viewer's input is this same list, so the buttons below that call getInput work on
		// rows itself.
		viewer.setInput(rows);
		viewer.refresh();

		// 버튼 영역 (좌: 토글, 우: nav 생성)
		Composite btnArea = new Composite(parent, SWT.NONE);
		GridLayout l = new GridLayout(2, false);
		l.marginWidth = 0;
		l.marginHeight = 0;
		btnArea.setLayout(l);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(btnArea);

		// 좌측 버튼 컨테이너
		Composite leftBtnArea = new Composite(btnArea, SWT.NONE);
		leftBtnArea.setLayout(new GridLayout(2, false));
		GridDataFactory.fillDefaults().grab(true, false).align(SWT.BEGINNING, SWT.CENTER).applyTo(leftBtnArea);

		// 필터 생성
		this.titleFilter = this.createTitleFilter();
		this.dupTextFilter = this.createDupTextFilter();

		// Title 토글
		Button btnToggleTitle = new Button(leftBtnArea, SWT.PUSH);
		btnToggleTitle.setText("Title 안보이게");
		btnToggleTitle.addListener(SWT.Selection, event -> {
			hideTitle = !hideTitle;
			if (hideTitle) {
				viewer.addFilter(titleFilter);
				btnToggleTitle.setText("Title 보이게");
			} else {
				viewer.removeFilter(titleFilter);
				btnToggleTitle.setText("Title 안보이게");
			}
			viewer.refresh();
		});

		// 중복 텍스트 토글
		Button btnToggleDup = new Button(leftBtnArea, SWT.PUSH);
		btnToggleDup.setText("중복 텍스트 안보이게");
		// When the toggle is turned on, the keep map is rebuilt before the filter is added so that
		// the filter never reads stale entries; turning it off only removes the filter and leaves
		// the map as it is.
		btnToggleDup.addListener(SWT.Selection, event -> {
			hideDupText = !hideDupText;
			if (hideDupText) {
				@SuppressWarnings("unchecked")
				java.util.List<HeadingRow> current = (java.util.List<HeadingRow>) viewer.getInput();
				if (current == null) current = rows;
				recomputeDupKeepMap(current);
				viewer.addFilter(dupTextFilter);
				btnToggleDup.setText("중복 텍스트 보이게");
			} else {
				viewer.removeFilter(dupTextFilter);
				btnToggleDup.setText("중복 텍스트 안보이게");
			}
			viewer.refresh();
		});

		// 우측 버튼 컨테이너
		Composite rightBtnArea = new Composite(btnArea, SWT.NONE);
		rightBtnArea.setLayout(new GridLayout(1, false));
		GridDataFactory.fillDefaults().grab(true, false).align(SWT.END, SWT.CENTER).applyTo(rightBtnArea);

		// nav.xhtml 생성 버튼
		Button btnNav = new Button(rightBtnArea, SWT.PUSH);
		btnNav.setText("nav.xhtml생성");
		btnNav.addListener(SWT.Selection, event -> {
			try {
				generateNav();
				// 중복 숨김 상태면 체크 최신화
				if (hideDupText) {
					@SuppressWarnings("unchecked")
					java.util.List<HeadingRow> current = (java.util.List<HeadingRow>) viewer.getInput();
					if (current == null) current = rows;
					recomputeDupKeepMap(current);
				}
				viewer.refresh();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});

	}

	/**
	 * 현재 테이블(rows)의 inToc 상태를 기반으로 nav.xhtml을 생성하고,
	 * 생성된 nav를 다시 읽어 inToc를 동기화한 뒤 UI를 새로고침한다.
	 */
	private void generateNav() throws Exception {
		// The output path is Text/nav.xhtml under the project's OEBPS folder, which is resolved
		// separately from getCurrentNavFile.
		String textPath = EpubBuildUtil.getProjectOEBPSSubFolder("Text");
		Path navPath = Path.of(textPath).resolve("nav.xhtml");
		File navFile = navPath.toFile();
		IFile navIFile = CommonUtil.toIFile(navFile); 

		@SuppressWarnings("unchecked")
		java.util.List<HeadingRow> list = (java.util.List<HeadingRow>) viewer.getInput();
		// With no rows, it only logs a message, and no file is written or synced.
		if (list == null || list.isEmpty()) {
			GomsLogPart.log("[Nav생성] 헤딩 정보가 없습니다.");
			return;
		}
		// The writer receives the same comparator used to sort the table, so the entries are
		// ordered the same way as the rows on screen.
		NavXhtmlWriter.writeNav(navPath, list, TextOrderPolicy.headingRowComparator());
		// 생성된 파일 기준으로 inToc 동기화 (UI 일관성)
		NavXhtmlSync.syncInTocFromNav(navPath, list);
		viewer.refresh();

        // The editor is told about the IFile that maps to the path just written, so an open editor
        // view can show the new content.
        CommonUtil.updateFileEditorView(eventBroker, navIFile);
	}

	private void createColumns(TableViewer viewer) {
		// 1) TOC 여부 (체크박스 표시 + 편집)
		TableViewerColumn tocCol = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn tc = tocCol.getColumn();
		tc.setWidth(50);
		tc.setText("TOC");
		tc.setResizable(true);
		tc.setMoveable(true);

		// Returning null leaves this column empty apart from the row's check box, which SWT.CHECK
		// places in the first column.
		tocCol.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return null;
			}
		});

		TableViewerColumn colFile = new TableViewerColumn(viewer, SWT.LEFT);
		colFile.getColumn().setText("파일");
		colFile.getColumn().setWidth(160);
		colFile.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				HeadingRow r = (HeadingRow) element;
				return r.getFile().getName();
			}
		});

		TableViewerColumn colType = new TableViewerColumn(viewer, SWT.LEFT);
		colType.getColumn().setText("타입");
		colType.getColumn().setWidth(80);
		colType.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				HeadingRow r = (HeadingRow) element;
				return r.getRowType().name();
			}
		});

		TableViewerColumn colTag = new TableViewerColumn(viewer, SWT.LEFT);
		colTag.getColumn().setText("태그");
		colTag.getColumn().setWidth(60);
		colTag.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				HeadingRow r = (HeadingRow) element;
				return r.getTagName();
			}
		});

		TableViewerColumn colId = new TableViewerColumn(viewer, SWT.LEFT);
		colId.getColumn().setText("id");
		colId.getColumn().setWidth(160);
		colId.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				HeadingRow r = (HeadingRow) element;
				return r.getId();
			}
		});

		// 6) 텍스트 컬럼
		TableViewerColumn colText = new TableViewerColumn(viewer, SWT.LEFT);
		colText.getColumn().setText("텍스트");
		colText.getColumn().setWidth(400);
		colText.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				HeadingRow r = (HeadingRow) element;
				return r.getText();
			}
		});

		// 1) TOC 편집 지원: 체크박스 에디터
		tocCol.setEditingSupport(new EditingSupport(viewer) {
			protected CellEditor getCellEditor(Object element) {
				return new CheckboxCellEditor(viewer.getTable());
			}

			protected boolean canEdit(Object element) {
				// 모든 행 편집 가능
				return true;
			}

			protected Object getValue(Object element) {
				return ((HeadingRow) element).isInToc();
			}

			protected void setValue(Object element, Object value) {
				HeadingRow r = (HeadingRow) element;
				r.setInToc((Boolean) value);
				viewer.update(r, null); // 해당 행 새로고침
			}
		});
	}

	/**
	 * Writes edited texts back into each source XHTML file, parsing and rewriting every file once
	 * with all of its rows grouped together. If a file fails, the stack trace is printed and the
	 * loop moves on to the next file.
	 */
	private void saveToSource() {
		if (rows == null || rows.isEmpty())
			return;
		// 파일별로 묶어서 JSoup 로 수정 후 저장
		Map<File, List<HeadingRow>> byFile = rows.stream().collect(Collectors.groupingBy(HeadingRow::getFile));
		for (Map.Entry<File, List<HeadingRow>> e : byFile.entrySet()) {
			File file = e.getKey();
			List<HeadingRow> fileRows = e.getValue();
			try {
				Document doc = Jsoup.parse(file, StandardCharsets.UTF_8.name());
				// 1) 타이틀 반영
				java.util.List<HeadingRow> titleRows = fileRows.stream()
						.filter(r -> r.getRowType() == HeadingRow.RowType.TITLE).collect(Collectors.toList());
				// Only the first TITLE row of a file is used. A missing head > title is created
				// when a head element exists, and a null text becomes an empty title.
				if (!titleRows.isEmpty()) {
					HeadingRow tr = titleRows.get(0);
					String newTitle = tr.getText() != null ? tr.getText() : "";
					org.jsoup.nodes.Element titleEl = doc.selectFirst("head > title");
					if (titleEl == null) {
						org.jsoup.nodes.Element head = doc.selectFirst("head");
						if (head != null)
							head.appendElement("title").text(newTitle);
					} else {
						titleEl.text(newTitle);
					}
				}
				// 2) 헤딩 텍스트 반영 (h1~h5 인덱스 매핑)
				Elements headings = doc.select("h1, h2, h3, h4, h5");
				java.util.List<HeadingRow> headingRows = fileRows.stream()
						.filter(r -> r.getRowType() == HeadingRow.RowType.HEADING).collect(Collectors.toList());
				for (HeadingRow hr : headingRows) {
					int idx = hr.getIndex();
					if (idx >= 0 && idx < headings.size()) {
						org.jsoup.nodes.Element hEl = headings.get(idx);
						hEl.text(hr.getText() != null ? hr.getText() : "");
					}
				}
				FileUtils.writeStringToFile(file, doc.outerHtml(), StandardCharsets.UTF_8);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// 간단 진행 표시
		System.out.println("제목/Heading 변경 내용이 소스에 반영되었습니다.");
	}

	/**
	 * Parses the chapter numbers out of a file name such as "chapter3-2.xhtml": removing "chapter"
	 * and ".xhtml" leaves "3-2", which gives {3, 2}. "chapter7.xhtml" gives {7, 0}. A name with no
	 * digits, or nothing after the dash, makes parseInt or the split throw, and then {999999,
	 * 999999} is returned.
	 */
	private int[] extractChapterNumbers(String name) {
		String numbers = name.replace("chapter", "").replace(".xhtml", "");
		int main = 0, sub = 0;

		try {
			if (numbers.contains("-")) {
				String[] tokens = numbers.split("-");
				main = Integer.parseInt(tokens[0].replaceAll("[^0-9]", ""));
				sub = Integer.parseInt(tokens[1].replaceAll("[^0-9]", ""));
			} else {
				main = Integer.parseInt(numbers.replaceAll("[^0-9]", ""));
			}
		} catch (Exception e) {
			// 예외 발생 시 큰 값 반환
			return new int[] { 999999, 999999 };
		}
		return new int[] { main, sub };
	}

	@PreDestroy
	public void dispose() {

	}

	/**
	 * Only builds the File object; whether it exists is checked when it is read, and a read
	 * failure is swallowed in createControls.
	 */
	private File getCurrentNavFile() {
		String contentNavPath = EpubBuildUtil.getProjectOEBPSNavFile();
		File navFile = new File(contentNavPath);
		return navFile;
	}

	/**
	 * 타이틀 필터 생성
	 */
	private ViewerFilter createTitleFilter() {
		return new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				// Any element that is not a HeadingRow always passes. Title rows are hidden only
				// while hideTitle is set, so the filter also shows everything if it is left
				// attached while the flag is off.
				if (!(element instanceof HeadingRow)) return true;
				HeadingRow r = (HeadingRow) element;
				if (hideTitle && r.getRowType() == HeadingRow.RowType.TITLE) {
					return false;
				}
				return true;
			}
		};
	}

	/**
	 * 중복 텍스트 keep 맵 재계산
	 */
	private void recomputeDupKeepMap(java.util.List<HeadingRow> rows) {
		// Keeps the first row for each normalized text, in list order, and hides the later ones.
		// For example, the texts "Intro", " Intro " and "Ch 1" keep rows 1 and 3 and hide row 2.
		dupKeepMap.clear();
		java.util.Set<String> seen = new java.util.HashSet<>();
		for (HeadingRow r : rows) {
			// Title rows are always kept and never added to the seen set, so a heading whose text
			// matches a title still counts as the first of its text.
			if (r.getRowType() == HeadingRow.RowType.TITLE) {
				dupKeepMap.put(r, true);
				continue;
			}
			String text = normalizeText(r.getText());
			// Rows with blank or null text are always kept, so empty headings are never treated as
			// duplicates of each other.
			if (text.isEmpty()) {
				dupKeepMap.put(r, true);
				continue;
			}
			if (seen.contains(text)) {
				dupKeepMap.put(r, false);
			} else {
				seen.add(text);
				dupKeepMap.put(r, true);
			}
		}
	}

	private String normalizeText(String s) {
		if (s == null) return "";
		// Runs of whitespace, including newlines, collapse to one space before trimming; for
		// example, "A \n  B " becomes "A B".
		return s.replaceAll("\\s+", " ").trim();
	}

	/**
	 * 중복 텍스트 필터 생성
	 */
	private ViewerFilter createDupTextFilter() {
		return new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (!(element instanceof HeadingRow)) return true;
				// Checking the flag here as well means a stale map has no effect once hiding is
				// off.
				if (!hideDupText) return true; // 숨김 안할 때는 모두 표시
				HeadingRow r = (HeadingRow) element;
				Boolean keep = dupKeepMap.get(r);
				return keep == null ? true : keep.booleanValue();
			}
		};
	}

}
