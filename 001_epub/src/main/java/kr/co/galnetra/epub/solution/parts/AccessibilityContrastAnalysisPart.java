/*
 * Shows contrast-check results that were computed elsewhere and left in the application context
 * under "accessibilityContrastRows". createControls first builds the pass and fail row colours,
 * then the summary label, then the table, and only then calls loadRowsFromContext, because loading
 * writes into both widgets. Loading keeps only CssContrastResult entries, sorts them by contrast
 * ratio, hands them to the viewer and rewrites the summary. Every column's label provider shares
 * rowBg, so each whole row is tinted by its pass state. The two colours this part creates are
 * released in the @PreDestroy method.
 */
package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.galnetra.epub.solution.accessibility.CssContrastResult;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

public class AccessibilityContrastAnalysisPart {

	private TableViewer viewer;
	private Label summaryLabel;

	private final List<CssContrastResult> resultList = new ArrayList<>();
	/**
	 * Both tints are created in createControls and shared by every column through rowBg; they are
	 * SWT resources, so dispose() must release them.
	 */
	private Color failBg;
	private Color passBg;

	/**
	 * Viewer input and the source of the summary counts; it is cleared and refilled on each load
	 * so both always describe the same rows.
	 */
	private final List<CssContrastResult> rows = new ArrayList<>();

	@Inject
	private MApplication application;

	@Inject
	public AccessibilityContrastAnalysisPart() {}

	@PostConstruct
	public void createControls(Composite parent) {

	    parent.setLayout(new GridLayout(1, false));

	    failBg = new Color(Display.getCurrent(), 255, 235, 235);
	    passBg = new Color(Display.getCurrent(), 235, 255, 235);

	    // Order matters: loadRowsFromContext calls viewer.setInput and updateSummary, so the label
	    // and the table must already exist.
	    createSummary(parent);
	    createTable(parent);

	    loadRowsFromContext();
	}

	private void createSummary(Composite parent) {
		summaryLabel = new Label(parent, SWT.NONE);
		summaryLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Placeholder only; updateSummary replaces it once the rows are loaded.
		summaryLabel.setText("접근성 색상 분석 결과를 불러오는 중...");
	}

	private void createTable(Composite parent) {
		viewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);

		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

	    // ArrayContentProvider turns the List input into one table row per element, each a
	    // CssContrastResult for the label providers below.
	    viewer.setContentProvider(ArrayContentProvider.getInstance());

		createColumn("XHTML", 140, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((CssContrastResult) element).getXhtmlFile();
			}
			@Override
			public Color getBackground(Object element) {
				return rowBg(element);
			}
		});

		createColumn("CSS", 140, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Only the last path segment is shown so the column stays narrow; see
				// extractFileName.
				return extractFileName(((CssContrastResult) element).getCssFile());
			}
			@Override
			public Color getBackground(Object element) {
				return rowBg(element);
			}
		});

		createColumn("Selector", 220, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((CssContrastResult) element).getSelector();
			}
			@Override
			public Color getBackground(Object element) {
				return rowBg(element);
			}
		});

		createColumn("글자색", 100, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((CssContrastResult) element).getTextColor();
			}
			@Override
			public Color getBackground(Object element) {
				return rowBg(element);
			}
		});

		createColumn("배경색", 100, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((CssContrastResult) element).getBackgroundColor();
			}
			@Override
			public Color getBackground(Object element) {
				return rowBg(element);
			}
		});

		createColumn("대비비율", 90, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				CssContrastResult r = (CssContrastResult) element;
				// Two decimals, e.g. a ratio of 4.5 is shown as "4.50".
				return String.format("%.2f", r.getContrastRatio());
			}
			@Override
			public Color getBackground(Object element) {
				return rowBg(element);
			}
		});

		createColumn("결과", 80, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((CssContrastResult) element).getPassText();
			}
			@Override
			public Color getBackground(Object element) {
				return rowBg(element);
			}
		});
	}

	/**
	 * Each call appends one column, so the call order in createTable fixes the initial column
	 * order; users may then resize or drag columns.
	 */
	private void createColumn(String title, int width, ColumnLabelProvider provider) {
		TableViewerColumn col = new TableViewerColumn(viewer, SWT.NONE);
		col.getColumn().setText(title);
		col.getColumn().setWidth(width);
		col.getColumn().setResizable(true);
		col.getColumn().setMoveable(true);
		col.setLabelProvider(provider);
	}

	@SuppressWarnings("unchecked")
	private void loadRowsFromContext() {
		rows.clear();

		// Anything other than a List leaves the table empty. Elements are checked one by one as
		// Object, so foreign entries are skipped rather than causing a ClassCastException.
		Object obj = application.getContext().get("accessibilityContrastRows");
	    if (obj instanceof List<?>) {
	        List<CssContrastResult> input = (List<CssContrastResult>) obj;
	        for(Object o : input) {
	        	if(o instanceof CssContrastResult) {
	        		rows.add((CssContrastResult)o);
	        	}
	        }
	    }

		// Ascending ratio puts the lowest-contrast rows first, e.g. 7.1, 2.3, 4.5 become 2.3, 4.5,
		// 7.1.
		rows.sort((a, b) -> Double.compare(a.getContrastRatio(), b.getContrastRatio()));
	    viewer.setInput(rows);
	    viewer.refresh();
		updateSummary();
	}

	private void updateSummary() {
		long passCount = rows.stream().filter(CssContrastResult::isPass).count();
		// Fail is derived as total minus pass, so every row is counted exactly once.
		long failCount = rows.size() - passCount;

		File textDir = (File) application.getContext().get("accessibilityTextDir");
		// The directory suffix is optional; with no "accessibilityTextDir" entry the summary ends
		// after the counts.
		String dirText = (textDir == null) ? "" : " / Text: " + textDir.getAbsolutePath();

		summaryLabel.setText(
				"전체: " + rows.size() + "건, PASS: " + passCount + "건, FAIL: " + failCount + "건" + dirText);
	}

	private Color rowBg(Object element) {
		// Returning null leaves the table's default background for anything that is not a result.
		if (!(element instanceof CssContrastResult))
			return null;
		CssContrastResult r = (CssContrastResult) element;
		return r.isPass() ? passBg : failBg;
	}

	private String extractFileName(String path) {
		if (path == null)
			return "";
		// Both separators are checked, so Windows and URL-style paths both work: "a/b\c.css" gives
		// idx1=1, idx2=3, hence "c.css"; a path without separators is returned whole.
		int idx1 = path.lastIndexOf('/');
		int idx2 = path.lastIndexOf('\\');
		int idx = Math.max(idx1, idx2);
		return (idx >= 0) ? path.substring(idx + 1) : path;
	}

	@Focus
	public void onFocus() {
		// Focus may be requested after the table is gone, so disposal is checked first.
		if (viewer != null && !viewer.getControl().isDisposed()) {
			viewer.getControl().setFocus();
		}
	}

	@PreDestroy
	public void dispose() {
		// Guards keep a second dispose call harmless.
		if (failBg != null && !failBg.isDisposed())
			failBg.dispose();
		if (passBg != null && !passBg.isDisposed())
			passBg.dispose();
	}
}
