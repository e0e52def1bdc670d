/*
 * Lists accessibility metadata rows from the application context ("MetaRowsForEdit") with their
 * required and present flags, and lets the value column be edited. Edits change only the MetaRow
 * objects until the save button is pressed. Save passes all rows to
 * AccessibilityMetaUtil.saveToOpf for the content.opf file that is also taken from the context
 * ("opfFile"). It then redraws the table and reloads any editor showing that file.
 */
package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kr.co.galnetra.epub.solution.accessibility.AccessibilityMetaUtil;
import kr.co.galnetra.epub.solution.accessibility.MetaRow;
import kr.co.galnetra.epub.solution.utils.CommonUtil;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * 접근성 메타데이터 확인: content.opf 의 schema:* meta (항목, 필수, 있음/없음, 값).
 * 값을 고쳐(없는 항목은 기본값 제안) content.opf 에 저장한다.
 */
public class AccessibilityMetaEditPart {

	@Inject
	MApplication application;
	@Inject
	IEventBroker eventBroker;

	private TableViewer viewer;
	private List<MetaRow> rows;
	private File opfFile;

	@PostConstruct
	public void createControls(Composite parent) {
		GridLayoutFactory.fillDefaults().numColumns(1).applyTo(parent);
		viewer = new TableViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(viewer.getTable());

		column("항목", 260, MetaRow::getLabel);
		column("필수", 50, r -> r.isRequired() ? "필수" : "");
		column("상태", 60, r -> r.isPresent() ? "있음" : "없음");
		// Only the value column can be edited. Label, required and status are display only.
		TableViewerColumn colValue = column("값", 420, MetaRow::getValue);
		colValue.setEditingSupport(new EditingSupport(viewer) {
			private final TextCellEditor editor = new TextCellEditor(viewer.getTable());

			@Override
			protected CellEditor getCellEditor(Object e) {
				return editor;
			}

			@Override
			protected boolean canEdit(Object e) {
				return true;
			}

			@Override
			protected Object getValue(Object e) {
				String v = ((MetaRow) e).getValue();
				// A missing value is shown as an empty string, because the text cell editor works
				// with strings.
				return v == null ? "" : v;
			}

			@Override
			protected void setValue(Object e, Object v) {
				((MetaRow) e).setValue(String.valueOf(v));
				// The edit stays in memory; nothing is written until save().
				viewer.update(e, null);
			}
		});
		viewer.setContentProvider(ArrayContentProvider.getInstance());

		@SuppressWarnings("unchecked")
		List<MetaRow> list = (List<MetaRow>) application.getContext().get("MetaRowsForEdit");
		// The context list is copied. The MetaRow objects are shared, so value edits are also
		// visible through it.
		rows = (list != null) ? new ArrayList<>(list) : new ArrayList<>();
		// opfFile may be null if no caller stored it. save() checks for this before writing.
		opfFile = (File) application.getContext().get("opfFile");
		viewer.setInput(rows);

		Button btnSave = new Button(parent, SWT.PUSH);
		btnSave.setText("content.opf 저장");
		GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).applyTo(btnSave);
		btnSave.addListener(SWT.Selection, e -> save());
	}

	private TableViewerColumn column(String title, int width, Function<MetaRow, String> text) {
		return AccessibilityImageEditPart.column(viewer, title, width, text);
	}

	private void save() {
		// Without an existing content.opf file nothing is saved, and the edited values stay in the
		// table.
		if (opfFile == null || !opfFile.isFile()) {
			MessageDialog.openError(viewer.getTable().getShell(), "접근성 Meta", "content.opf 를 찾을 수 없습니다.");
			return;
		}
		try {
			AccessibilityMetaUtil.saveToOpf(opfFile, rows);
			// refresh redraws every row from the MetaRow objects after the save, so any row state
			// that saveToOpf changes becomes visible.
			viewer.refresh();
			CommonUtil.updateFileEditorView(eventBroker, CommonUtil.toIFile(opfFile));
			GomsLogPart.log("[접근성 Meta] content.opf 저장 : " + opfFile.getAbsolutePath());
		} catch (Exception ex) {
			ex.printStackTrace();
			MessageDialog.openError(viewer.getTable().getShell(), "접근성 Meta", String.valueOf(ex.getMessage()));
		}
	}
}
