/*
 * Shows quote-check results as a four-column table (file name, line, text before and after
 * conversion) and lets the user re-run the analysis, convert every plain quote, or empty the list.
 * At creation it reads "quoteRows" and "quoteTextDir" from the application context, so results
 * stored there by an earlier step appear straight away. Each button writes the new list and its
 * size back under "quoteRows" and "quoteCount", keeping that shared state in step with the table.
 * Double-clicking a row puts the file path and line in this part's context and asks
 * EpubPartManager to open an editor for the file.
 */
package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.Collections;
import java.util.List;

import kr.co.galnetra.epub.managers.EpubPartManager;
import kr.co.galnetra.epub.solution.quote.QuoteAnalyzeService;
import kr.co.galnetra.epub.solution.quote.QuoteIssue;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

public class QuoteResultEditPart {

	private TableViewer viewer;
	/**
	 * Starts as an empty list rather than null, so the size log in loadFromContext and setInput in
	 * refreshViewer work even when the context holds no stored rows.
	 */
	private List<QuoteIssue> rows = Collections.emptyList();
	/**
	 * Set only from the context key "quoteTextDir"; while it is null or not a directory, both
	 * analysis buttons stop with an error dialog.
	 */
	private File textDir;
	private IEclipseContext context;
	private MApplication application;

	/**
	 * The order matters: the table must exist and loadFromContext must have filled rows before
	 * refreshViewer runs, or the stored results would not show.
	 */
	@PostConstruct
	public void createComposite(Composite parent, MApplication application, IEclipseContext context) {
		this.application = application;
		this.context = context;
		parent.setLayout(new GridLayout(1, false));

		createButtonArea(parent, application);
		createTable(parent);
		loadFromContext(application);
		refreshViewer();
	}

	private void createButtonArea(Composite parent, MApplication application) {
		Composite buttonArea = new Composite(parent, SWT.NONE);
		buttonArea.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		buttonArea.setLayout(new GridLayout(3, false));

		Button refreshButton = new Button(buttonArea, SWT.PUSH);
		refreshButton.setText("다시 분석");

		Button convertButton = new Button(buttonArea, SWT.PUSH);
		convertButton.setText("변환하기");

		Button clearButton = new Button(buttonArea, SWT.PUSH);
		clearButton.setText("목록 비우기");

		refreshButton.addListener(SWT.Selection, e -> {
			try {
				if (textDir == null || !textDir.isDirectory()) {
					MessageDialog.openError(parent.getShell(), "따옴표 확인", "EPUB Text 폴더를 찾을 수 없습니다.");
					return;
				}

				// Replaces the whole list and publishes it with its size as a long, so other
				// readers of "quoteRows" and "quoteCount" see the same data as this table.
				rows = QuoteAnalyzeService.analyzeTextFolder(textDir);
				application.getContext().set("quoteRows", rows);
				application.getContext().set("quoteCount", (long) rows.size());
				refreshViewer();

				GomsLogPart.log("따옴표 다시 분석 완료 : " + rows.size() + "건");
			} catch (Exception ex) {
				ex.printStackTrace();
				MessageDialog.openError(parent.getShell(), "따옴표 확인", ex.getMessage());
			}
		});

		convertButton.addListener(SWT.Selection, e -> {
			try {
				if (textDir == null || !textDir.isDirectory()) {
					MessageDialog.openError(parent.getShell(), "따옴표 변환", "EPUB Text 폴더를 찾을 수 없습니다.");
					return;
				}

				boolean ok = MessageDialog.openConfirm(
						parent.getShell(),
						"따옴표 변환",
						"본문 텍스트의 일반 따옴표(\")를 스마트 따옴표(“ ”)로 일괄 변환하시겠습니까?");

				if (!ok) {
					return;
				}

				// Analysis runs again right after conversion, so the table and "quoteCount" show
				// only the items that remain unconverted.
				QuoteAnalyzeService.convertAll(textDir);
				rows = QuoteAnalyzeService.analyzeTextFolder(textDir);
				application.getContext().set("quoteRows", rows);
				application.getContext().set("quoteCount", (long) rows.size());
				refreshViewer();

				MessageDialog.openInformation(parent.getShell(), "변환 완료", "따옴표 변환이 완료되었습니다.");
				GomsLogPart.log("따옴표 변환 완료. 남은 항목 : " + rows.size() + "건");
			} catch (Exception ex) {
				ex.printStackTrace();
				MessageDialog.openError(parent.getShell(), "따옴표 변환", ex.getMessage());
			}
		});

		clearButton.addListener(SWT.Selection, e -> {
			rows = Collections.emptyList();
			application.getContext().set("quoteRows", rows);
			// Written as 0L so "quoteCount" holds a Long here just as it does after (long)
			// rows.size() in the other handlers.
			application.getContext().set("quoteCount", 0L);
			refreshViewer();
		});
	}

	private void createTable(Composite parent) {
		viewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);

		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Each column gets a lambda that reads one field of a QuoteIssue; the line number is
		// turned into a string because labels take text only.
		createColumn("파일명", 160, issue -> issue.getFileName());
		createColumn("줄", 60, issue -> String.valueOf(issue.getLineNumber()));
		createColumn("변환 전", 420, issue -> issue.getBeforeText());
		createColumn("변환 후", 420, issue -> issue.getAfterText());

		// With ArrayContentProvider, each element of the List passed to setInput becomes one table
		// row.
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				IStructuredSelection selection = viewer.getStructuredSelection();
				if (selection == null || selection.isEmpty()) {
					return;
				}

				Object obj = selection.getFirstElement();
				// Skips anything that is not a QuoteIssue, so only real result rows can open a
				// file.
				if (!(obj instanceof QuoteIssue)) {
					return;
				}

				QuoteIssue issue = (QuoteIssue) obj;
				openFileAtLine(issue);
			}
		});
	}

	/**
	 * Wraps the extractor in a ColumnLabelProvider that shows an empty cell for elements that are
	 * not QuoteIssue, so the lambdas never get a foreign type.
	 */
	private void createColumn(String title, int width, QuoteTextProvider provider) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.getColumn().setResizable(true);
		column.getColumn().setMoveable(true);

		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (!(element instanceof QuoteIssue)) {
					return "";
				}
				return provider.getText((QuoteIssue) element);
			}
		});
	}

	/**
	 * Only a List and a File are taken from the context; a missing key or another type leaves the
	 * current value as it is. The list's elements are not checked here, but the label providers
	 * test each element's type.
	 */
	private void loadFromContext(MApplication application) {
		Object rowsObj = application.getContext().get("quoteRows");
		Object textDirObj = application.getContext().get("quoteTextDir");

		if (rowsObj instanceof List) {
			@SuppressWarnings("unchecked")
			List<QuoteIssue> list = (List<QuoteIssue>) rowsObj;
			rows = list;
		}

		if (textDirObj instanceof File) {
			textDir = (File) textDirObj;
		}

		GomsLogPart.log("QuoteResultEditPart rows : " + rows.size());
		if (textDir != null) {
			GomsLogPart.log("QuoteResultEditPart textDir : " + textDir.getAbsolutePath());
		}
	}

	/**
	 * Returns early before the table is created or after it is disposed; otherwise setInput hands
	 * over the current rows list and refresh redraws every row.
	 */
	private void refreshViewer() {
		if (viewer == null || viewer.getTable().isDisposed()) {
			return;
		}

		viewer.setInput(rows);
		viewer.refresh();
	}

	/**
	 * Stops with an error if the file no longer exists. The path and line are set in this part's
	 * context before the editor is opened, while the editor call itself receives only the path and
	 * an empty string.
	 */
	private void openFileAtLine(QuoteIssue issue) {
		try {
			File file = new File(issue.getFilePath());
			if (!file.exists()) {
				MessageDialog.openError(
						viewer.getTable().getShell(),
						"파일 열기",
						"파일을 찾을 수 없습니다.\n" + issue.getFilePath());
				return;
			}

			EPartService partService = (EPartService) context.get(EPartService.class);
			EModelService modelService = (EModelService) context.get(EModelService.class);

			context.set("quoteTargetFile", file.getAbsolutePath());
			context.set("quoteTargetLine", issue.getLineNumber());

			EpubPartManager.getInstance().addEditorViewPart(
					application,
					partService,
					modelService,
					file.getAbsolutePath(),
					"");
		} catch (Exception e) {
			e.printStackTrace();
			// Falls back to a fixed message when the exception has none, so the dialog never shows
			// "null".
			MessageDialog.openError(
					viewer.getTable().getShell(),
					"위치 이동 오류",
					e.getMessage() == null ? "해당 위치로 이동할 수 없습니다." : e.getMessage());
		}
	}

	/**
	 * Lets createColumn take a lambda that maps one result row to the text of one cell.
	 */
	@FunctionalInterface
	private interface QuoteTextProvider {
		String getText(QuoteIssue issue);
	}
}
