/*
 * Shows the image rows stored in the application context under "ImageRowsForEdit" in an editable
 * table, ordered by text-file order and then by img position. Editing the alt column changes only
 * the ImageRow objects in memory. "alt 저장" writes those values back into each source XHTML by img
 * position, and "loi.xhtml생성" passes the same rows to NavXhtmlWriter.writeLoi. The static column
 * helper here is also used by the other accessibility parts.
 */
package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kr.co.galnetra.epub.policy.TextOrderPolicy;
import kr.co.galnetra.epub.solution.accessibility.ImageRow;
import kr.co.galnetra.epub.solution.accessibility.NavXhtmlWriter;
import kr.co.galnetra.epub.solution.utils.CommonUtil;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * 이미지 접근성 확인: Text 폴더의 img 목록(파일, src, alt, role, aria-hidden).
 * alt 를 고쳐 소스에 저장하고, 그림 목록(loi.xhtml)을 만든다.
 */
public class AccessibilityImageEditPart {

	/**
	 * The application context is how the part that collected the images hands its rows to this
	 * part.
	 */
	@Inject
	MApplication application;
	@Inject
	IEventBroker eventBroker;

	private TableViewer viewer;
	private List<ImageRow> rows;

	@PostConstruct
	public void createControls(Composite parent) {
		GridLayoutFactory.fillDefaults().numColumns(1).applyTo(parent);
		viewer = new TableViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(viewer.getTable());

		createColumns();
		viewer.setContentProvider(ArrayContentProvider.getInstance());

		// application context에서 ImageRowsForEdit 꺼내기
		@SuppressWarnings("unchecked")
		List<ImageRow> list = (List<ImageRow>) application.getContext().get("ImageRowsForEdit");
		// The list is copied, so sorting does not reorder the context's list. The ImageRow objects
		// themselves are shared, so alt edits also show through the context's list.
		rows = (list != null) ? new ArrayList<>(list) : new ArrayList<>();
		rows.sort(getImageRowComparator());
		viewer.setInput(rows);

		Composite btnArea = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).spacing(10, 0).applyTo(btnArea);
		GridDataFactory.fillDefaults().grab(true, false).align(SWT.END, SWT.CENTER).applyTo(btnArea);

		Button btnSave = new Button(btnArea, SWT.PUSH);
		btnSave.setText("alt 저장");
		btnSave.addListener(SWT.Selection, e -> saveAltToSource());

		Button btnLoi = new Button(btnArea, SWT.PUSH);
		btnLoi.setText("loi.xhtml생성");
		btnLoi.addListener(SWT.Selection, e -> generateLoi());
	}

	private void createColumns() {
		column("파일", 140, r -> r.getFile().getName());
		column("src", 200, ImageRow::getSrc);
		column("id", 120, ImageRow::getId);
		// Assumes alt is never null. An empty alt shows "(없음)" only for non-decorative images;
		// decorative images show an empty cell.
		TableViewerColumn colAlt = column("alt", 300, r -> r.getAlt().isEmpty() && !r.isDecorative() ? "(없음)" : r.getAlt());
		colAlt.setEditingSupport(new EditingSupport(viewer) {
			private final TextCellEditor editor = new TextCellEditor(viewer.getTable());

			@Override
			protected CellEditor getCellEditor(Object e) {
				return editor;
			}

			@Override
			protected boolean canEdit(Object e) {
				// Every row is editable, including decorative images.
				return true;
			}

			@Override
			protected Object getValue(Object e) {
				return ((ImageRow) e).getAlt();
			}

			@Override
			protected void setValue(Object e, Object v) {
				((ImageRow) e).setAlt(String.valueOf(v));
				// update redraws only this row so the label provider picks up the new alt.
				viewer.update(e, null);
			}
		});
		column("role", 80, ImageRow::getRole);
		column("aria-hidden", 80, ImageRow::getAriaHidden);
	}

	private TableViewerColumn column(String title, int width, java.util.function.Function<ImageRow, String> text) {
		return column(viewer, title, width, text);
	}

	// 행의 글(text)을 보여 주는 열 (접근성 파트들이 함께 쓴다)
	@SuppressWarnings("unchecked")
	static <T> TableViewerColumn column(TableViewer viewer, String title, int width, java.util.function.Function<T, String> text) {
		TableViewerColumn col = new TableViewerColumn(viewer, SWT.LEFT);
		col.getColumn().setText(title);
		col.getColumn().setWidth(width);
		col.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return text.apply((T) element);
			}
		});
		return col;
	}

	// 파일별로 img 순서(index)에 맞춰 alt 를 반영한다
	private void saveAltToSource() {
		// Grouping by file means each XHTML is parsed and written once, however many of its images
		// changed.
		Map<File, List<ImageRow>> byFile = rows.stream().collect(Collectors.groupingBy(ImageRow::getFile));
		try {
			for (Map.Entry<File, List<ImageRow>> entry : byFile.entrySet()) {
				File file = entry.getKey();
				Document doc = Jsoup.parse(Files.readString(file.toPath(), StandardCharsets.UTF_8), "", Parser.xmlParser());
				doc.outputSettings().prettyPrint(false);
				// img elements are selected in document order, and row.getIndex() is taken as a
				// position in that order: index 2 is the file's third img.
				Elements imgs = doc.select("img");
				for (ImageRow row : entry.getValue()) {
					// An index beyond the current img count is skipped, for example when images
					// were removed from the file after the rows were collected.
					if (row.getIndex() < imgs.size()) {
						imgs.get(row.getIndex()).attr("alt", row.getAlt());
					}
				}
				// Every file that has rows is rewritten, even if none of its alts changed. The
				// open editor for the file is then told to reload.
				Files.writeString(file.toPath(), doc.outerHtml(), StandardCharsets.UTF_8);
				CommonUtil.updateFileEditorView(eventBroker, CommonUtil.toIFile(file));
			}
			// The count is the total number of rows, not the number of alts that changed.
			GomsLogPart.log("[이미지 접근성] alt 저장 : " + rows.size() + "건");
		} catch (Exception ex) {
			ex.printStackTrace();
			MessageDialog.openError(viewer.getTable().getShell(), "alt 저장", String.valueOf(ex.getMessage()));
		}
	}

	private void generateLoi() {
		// With no rows, no loi.xhtml is written or overwritten.
		if (rows.isEmpty()) {
			GomsLogPart.log("[Loi생성] 이미지 정보가 없습니다.");
			return;
		}
		Path loiPath = Path.of(EpubBuildUtil.getProjectOEBPSLoiFile());
		try {
			NavXhtmlWriter.writeLoi(loiPath, rows, getImageRowComparator());
			CommonUtil.updateFileEditorView(eventBroker, CommonUtil.toIFile(loiPath.toFile()));
		} catch (Exception ex) {
			ex.printStackTrace();
			MessageDialog.openError(viewer.getTable().getShell(), "loi.xhtml생성", String.valueOf(ex.getMessage()));
		}
	}

	private Comparator<ImageRow> getImageRowComparator() {
		// Files are ordered by TextOrderPolicy.orderKey of their name. Images within a file are
		// then ordered by their img position.
		return Comparator.comparingInt((ImageRow r) -> TextOrderPolicy.orderKey(r.getFile().getName())).thenComparingInt(ImageRow::getIndex);
	}
}
