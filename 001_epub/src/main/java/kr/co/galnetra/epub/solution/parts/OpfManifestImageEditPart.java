/*
 * Displays image manifest rows handed over through the application context, and writes them into
 * the project's content OPF when the button is pressed. createControls builds the table and its
 * four columns, reads the list stored under "manifestImageRowsForEdit", and shows a copy of it.
 * The apply button passes the list taken from the context to
 * OpfCollectUtil.applyManifestImageItems for the path given by EpubBuildUtil. It then logs the
 * outcome to the log view and redraws the table.
 */
package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.galnetra.epub.solution.opf.ManifestImageRow;
import kr.co.galnetra.epub.solution.opf.OpfCollectUtil;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

public class OpfManifestImageEditPart {
	
	@Inject
	MApplication application;
	@Inject
	IEventBroker eventBroker;

	private TableViewer viewer;
	/**
	 * Shallow copy of the context list used as viewer input: the row objects are shared with the
	 * context list, but the list itself is not.
	 */
	private List<ManifestImageRow> rows;

	@PostConstruct
	public void createControls(Composite parent) {
		// 전체 레이아웃 만들기
		GridLayoutFactory.fillDefaults().numColumns(1).applyTo(parent);
		
		// 입력 테이블 구성하기
		Table table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		viewer = new TableViewer(table);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(viewer.getTable());

		createColumns(viewer);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		
		// 전달 받은 데이터 채우기
		IEclipseContext appCtx = application.getContext();
		@SuppressWarnings("unchecked")
		List<ManifestImageRow> list = (List<ManifestImageRow>) appCtx.get("manifestImageRowsForEdit");
		// A missing context entry yields an empty table instead of a null viewer input.
		rows = (list != null) ? new ArrayList<>(list) : new ArrayList<>();
		viewer.setInput(rows);
		viewer.refresh();

		// 버튼영역 구성하기
		Composite btnArea = new Composite(parent, SWT.NONE);
		GridLayout btnLayout = new GridLayout(2, false);
		btnLayout.marginWidth = 0;
		btnLayout.marginHeight = 0;
		btnArea.setLayout(btnLayout);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(btnArea);

		// 버튼영역에 버튼 추가하기
		Composite leftBtnArea = new Composite(btnArea, SWT.NONE);
		leftBtnArea.setLayout(new GridLayout(2, false));
		// Both button cells grab spare width; aligning the right cell to END keeps the apply
		// button against the right edge.
		GridDataFactory.fillDefaults().grab(true, false).align(SWT.BEGINNING, SWT.CENTER).applyTo(leftBtnArea);

		Composite rightBtnArea = new Composite(btnArea, SWT.NONE);
		rightBtnArea.setLayout(new GridLayout(1, false));
		GridDataFactory.fillDefaults().grab(true, false).align(SWT.END, SWT.CENTER).applyTo(rightBtnArea);

		Button btnNav = new Button(rightBtnArea, SWT.PUSH);
		btnNav.setText("Menifest Images 적용");
		btnNav.addListener(SWT.Selection, e -> {
			try {
				// The handler applies the list read from the context rather than rows, then
				// refreshes so labels are read again from the shared row objects. The outer catch
				// only sees errors raised outside the inner try in generateManifestImages.
				generateManifestImages(list);
				viewer.refresh();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});
	}

	/**
	 * Resolves the content OPF path and writes the image manifest items into it. Exceptions from
	 * the apply call are printed and logged, not rethrown, so the caller's catch only sees errors
	 * from path resolution or File creation.
	 */
	private void generateManifestImages(List<ManifestImageRow> list) throws Exception {

		String contentOpf = EpubBuildUtil.getProjectOEBPSContentOpfFile();
		File opfFile = new File(contentOpf);

		try {
			OpfCollectUtil.applyManifestImageItems(opfFile, list);
			GomsLogPart.log("[OPF] manifest(Image) 반영 완료: " + opfFile.getAbsolutePath());

		} catch (Exception e) {
			e.printStackTrace();
			GomsLogPart.log("[OPF] manifest(Image) 반영 실패: " + e.getMessage());
		}
	}
	

	/**
	 * Columns are created in display order (href, manifest id, media type, properties), and each
	 * label is read from the matching row getter.
	 */
	private void createColumns(TableViewer viewer) {
		// Column : Href
		TableViewerColumn colHref = new TableViewerColumn(viewer, SWT.LEFT);
		colHref.getColumn().setText("Href");
		colHref.getColumn().setWidth(220);
		colHref.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				ManifestImageRow row = (ManifestImageRow) element;
				return row.getHref();
			}
		});
		// Column : id(manifest id)
		TableViewerColumn colId = new TableViewerColumn(viewer, SWT.LEFT);
		colId.getColumn().setText("id");
		colId.getColumn().setWidth(220);
		colId.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				ManifestImageRow row = (ManifestImageRow) element;
				// A value that is empty or only whitespace is shown as an empty cell; any other
				// value is shown as is.
				return (row.getId().isBlank()) ? "" : row.getId().toString();
			}
		});

		// Column : MediaType
		TableViewerColumn colMediaType = new TableViewerColumn(viewer, SWT.LEFT);
		colMediaType.getColumn().setText("MediaType");
		colMediaType.getColumn().setWidth(120);
		colMediaType.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				ManifestImageRow row = (ManifestImageRow) element;
				return (row.getMediaType().isBlank()) ? "" : row.getMediaType().toString();
			}
		});

		// Column : Property
		TableViewerColumn colProperties = new TableViewerColumn(viewer, SWT.LEFT);
		colProperties.getColumn().setText("Property");
		colProperties.getColumn().setWidth(120);
		colProperties.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				ManifestImageRow row = (ManifestImageRow) element;
				return (row.getProperties().isBlank()) ? "" : row.getProperties();
			}
		});
	}

	/**
	 * Nothing is released here: the table and buttons are children of the parent composite, and
	 * SWT disposes them with it.
	 */
	@PreDestroy
	public void dispose() {

	}

}
