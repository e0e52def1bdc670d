/*
 * Runs several accessibility checks over the project's OEBPS Text folder in one pass and shows one
 * table row per check. Each row has the check's failure count and a comma-separated detail of the
 * failures. A row passes only when its count is zero, and the summary label reports how many rows
 * passed. The checks run when the part is created and again from the "다시 검사" button, and each run
 * replaces the table input with new rows.
 */
package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kr.co.galnetra.epub.solution.accessibility.AccessibilityContrastService;
import kr.co.galnetra.epub.solution.accessibility.AccessibilityHeadingChecker;
import kr.co.galnetra.epub.solution.accessibility.AccessibilityMetaUtil;
import kr.co.galnetra.epub.solution.accessibility.CssContrastResult;
import kr.co.galnetra.epub.solution.accessibility.HeadingIssue;
import kr.co.galnetra.epub.solution.accessibility.ImageRow;
import kr.co.galnetra.epub.solution.accessibility.MetaRow;
import kr.co.galnetra.epub.solution.accessibility.ObjectCollectUtil;
import kr.co.galnetra.epub.solution.accessibility.TableRow;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * 접근성 검증 (국립장애인도서관 NLD 전자책 접근성 점검 항목 기준):
 * 접근성 메뉴의 검사들(제목 구조, 이미지 대체 텍스트, 표 제목, 메타데이터, 명도 대비, 목차/그림·표 목록)을
 * 현재 프로젝트에 한 번에 돌려 항목별 통과/실패와 건수를 보여준다.
 */
public class AccessibilityNldPart {

	/**
	 * count is the number of failures found by the check; detail joins a description of each
	 * failure.
	 */
	private record CheckRow(String item, int count, String detail) {
	}

	private TableViewer viewer;
	private Label summaryLabel;

	@PostConstruct
	public void createControls(Composite parent) {
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(parent);
		summaryLabel = new Label(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(summaryLabel);
		Button btnRun = new Button(parent, SWT.PUSH);
		btnRun.setText("다시 검사");
		btnRun.addListener(SWT.Selection, e -> runChecks());

		viewer = new TableViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		GridDataFactory.fillDefaults().span(2, 1).grab(true, true).applyTo(viewer.getTable());
		column("검사 항목", 200, CheckRow::item);
		// Any nonzero count, whatever its size, shows as a failure.
		column("결과", 60, r -> r.count() == 0 ? "통과" : "실패");
		column("건수", 50, r -> String.valueOf(r.count()));
		column("내용", 600, CheckRow::detail);
		viewer.setContentProvider(ArrayContentProvider.getInstance());

		// The checks run once as soon as the part opens.
		runChecks();
	}

	private void column(String title, int width, Function<CheckRow, String> text) {
		AccessibilityImageEditPart.column(viewer, title, width, text);
	}

	private void runChecks() {
		File textDir = new File(EpubBuildUtil.getProjectOEBPSSubFolder("Text"));
		List<CheckRow> rows = new ArrayList<>();
		// Without a Text folder the table is emptied, the message replaces the summary, and no
		// check runs.
		if (!textDir.isDirectory()) {
			summaryLabel.setText("EPUB Text 폴더를 찾을 수 없습니다: " + textDir);
			viewer.setInput(rows);
			return;
		}
		try {
			List<HeadingIssue> headings = AccessibilityHeadingChecker.checkDirectory(textDir);
			rows.add(row("제목 구조(title, h1~h6)", headings, i -> i.getFile().getName() + ": " + i.getMessage()));

			List<ImageRow> images = ObjectCollectUtil.collectImageFromDirectory(textDir);
			// An image fails only if its alt is blank and it is not decorative. Decorative images
			// pass even without alt.
			rows.add(row("이미지 대체 텍스트(alt)", images.stream().filter(i -> i.getAlt().isBlank() && !i.isDecorative()).toList(),
					i -> i.getFile().getName() + ": " + i.getSrc()));

			List<TableRow> tables = ObjectCollectUtil.collectTableFromDirectory(textDir);
			// The detail adds "#id" only when the table has an id, e.g. "ch02.xhtml#tbl1".
			rows.add(row("표 제목(caption)", tables.stream().filter(t -> t.getCaption().isBlank()).toList(),
					t -> t.getFile().getName() + (t.getId().isEmpty() ? "" : "#" + t.getId())));

			List<MetaRow> metas = AccessibilityMetaUtil.loadFromOpf(new File(EpubBuildUtil.getProjectOEBPSContentOpfFile()));
			// Only required items that are missing count as failures; optional missing items are
			// ignored.
			rows.add(row("접근성 메타데이터(content.opf)", metas.stream().filter(m -> m.isRequired() && !m.isPresent()).toList(),
					MetaRow::getProperty));

			List<CssContrastResult> contrast = AccessibilityContrastService.scanTextFolderWithContrast(textDir);
			rows.add(row("명도 대비(4.5:1 이상)", contrast.stream().filter(c -> !c.isPass()).toList(),
					c -> c.getXhtmlFile() + " " + c.getSelector() + " " + c.getContrastRatioText() + ":1"));

			// loi.xhtml is required only if the Text folder has any img, decorative ones included.
			// lot.xhtml is required only if it has any table. nav.xhtml is always required.
			List<String> navs = new ArrayList<>();
			if (!new File(EpubBuildUtil.getProjectOEBPSNavFile()).isFile())
				navs.add("nav.xhtml 없음");
			if (!images.isEmpty() && !new File(EpubBuildUtil.getProjectOEBPSLoiFile()).isFile())
				navs.add("loi.xhtml 없음");
			if (!tables.isEmpty() && !new File(EpubBuildUtil.getProjectOEBPSLotFile()).isFile())
				navs.add("lot.xhtml 없음");
			rows.add(row("목차/그림 목록/표 목록", navs, s -> s));
		} catch (Exception ex) {
			ex.printStackTrace();
			rows.add(new CheckRow("검사 오류", 1, String.valueOf(ex.getMessage())));
		}
		long passed = rows.stream().filter(r -> r.count() == 0).count();
		// textDir's parent is the OEBPS folder, so the label shows the folder that contains OEBPS.
		summaryLabel.setText("통과 " + passed + " / 전체 " + rows.size() + " 항목 — " + textDir.getParentFile().getParent());
		viewer.setInput(rows);
		GomsLogPart.log("[접근성 검증] 통과 " + passed + " / " + rows.size());
	}

	/**
	 * Three failures with details a, b and c give count 3 and the detail "a, b, c". An empty list
	 * gives count 0 and an empty detail.
	 */
	private static <T> CheckRow row(String item, List<T> failures, Function<T, String> detail) {
		return new CheckRow(item, failures.size(), failures.stream().map(detail).collect(Collectors.joining(", ")));
	}
}
