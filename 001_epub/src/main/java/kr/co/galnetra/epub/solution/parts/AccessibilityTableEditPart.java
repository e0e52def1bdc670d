/*
 * Shows the table entries listed under the application-context key "TableRowsForEdit" as an
 * editable JFace table, where the id and caption columns can be changed. The list is copied and
 * sorted by chapter-file order. The button first writes the edited ids and captions back into each
 * chapter's table elements, then has NavXhtmlWriter build lot.xhtml in the OEBPS Text folder.
 * saveToSource matches rows to tables by position, so it relies on each file's rows keeping the
 * order in which their tables appear in that file.
 */
package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kr.co.galnetra.epub.solution.accessibility.NavXhtmlWriter;
import kr.co.galnetra.epub.solution.accessibility.TableRow;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.apache.commons.io.FileUtils;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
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
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class AccessibilityTableEditPart {

    /**
     * Injected application model; its context supplies the rows to edit when the part is created.
     */
    @Inject
    MApplication application;

    private TableViewer viewer;
    /**
     * Sorted shallow copy of the context list, also used as the viewer input, so generateLot and
     * saveToSource see the same edited TableRow objects.
     */
    private List<TableRow> rows;

    @PostConstruct
    public void createControls(Composite parent) {
    	GridLayoutFactory.fillDefaults().numColumns(1).applyTo(parent);
        viewer = new TableViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
        viewer.getTable().setHeaderVisible(true);
        viewer.getTable().setLinesVisible(true);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(viewer.getTable());

        createColumns();
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        
        // application context에서 TableRowsForEdit 꺼내기
        IEclipseContext appCtx = application.getContext();
        @SuppressWarnings("unchecked")
        List<TableRow> list = (List<TableRow>) appCtx.get("TableRowsForEdit");

        // A missing context entry gives an empty table rather than a failure; the copy means
        // sorting never reorders the context's own list.
        rows = (list != null) ? new ArrayList<>(list) : new ArrayList<>();
        // List.sort is stable and the comparator looks only at the file name, so rows from one
        // file keep their collected order, which saveToSource depends on.
        rows.sort(getTableRowComparator());
        viewer.setInput(rows);
        
        Composite btnArea = new Composite(parent, SWT.NONE);
        GridLayout btnAreaLayout = new GridLayout(2, false);
        btnAreaLayout.marginWidth = 0;
        btnAreaLayout.marginHeight = 0;
        btnAreaLayout.horizontalSpacing = 10;
        btnArea.setLayout(btnAreaLayout);

        GridDataFactory.fillDefaults().grab(true, false).align(SWT.END, SWT.CENTER).applyTo(btnArea);
        
        Button btnLot = new Button(btnArea, SWT.PUSH);
        btnLot.setText("lot.xhtml생성");
        GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).applyTo(btnLot);
        // Only this button triggers writing to disk; cell edits alone change only the in-memory
        // rows.
        btnLot.addListener(SWT.Selection, e -> generateLot());
    }
    
    /**
     * Writes pending edits into the chapter files, then writes lot.xhtml from the viewer input
     * using the same ordering as the table.
     */
    private void generateLot() {
        String textPath = EpubBuildUtil.getProjectOEBPSSubFolder("Text");
        Path lotPath = Path.of(textPath).resolve("lot.xhtml");

        @SuppressWarnings("unchecked")
        List<TableRow> list = (List<TableRow>) viewer.getInput();

        // With no rows, nothing is written: neither the chapter files nor lot.xhtml.
        if (list == null || list.isEmpty()) {
            GomsLogPart.log("[Lot생성] 표 정보가 없습니다.");
            return;
        }

        saveToSource(); // 고친 id/caption 을 장에 먼저 반영한다
        try {
        	// An IOException here only prints a stack trace, and the chapter files have already
        	// been rewritten by saveToSource.
        	NavXhtmlWriter.writeLot(lotPath, list, getTableRowComparator());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }   

    private void createColumns() {
        // 1. 파일
        TableViewerColumn colFile = new TableViewerColumn(viewer, SWT.LEFT);
        colFile.getColumn().setText("파일");
        colFile.getColumn().setWidth(160);
        colFile.setLabelProvider(new ColumnLabelProvider() {
        	@Override
            public String getText(Object element) {
                TableRow row = (TableRow)element;
                // Only the file name is shown; rows are still grouped by the full File in
                // saveToSource.
                return row.getFile().getName();
            }
        });
        
        // 2. id
        TableViewerColumn colImgId = new TableViewerColumn(viewer, SWT.LEFT);
        colImgId.getColumn().setText("id");
        colImgId.getColumn().setWidth(160);
        colImgId.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TableRow row = (TableRow)element;
                return row.getId();
            }
        });
        // Edits here change only the TableRow; the table element's id attribute changes when
        // saveToSource runs.
        colImgId.setEditingSupport(new TextEditingSupport(viewer) {
            @Override
            protected String get(Object e) {
                return ((TableRow)e).getId();
            }
            @Override
            protected void set(Object e, String v) {
                ((TableRow)e).setId(v);
            }
        });
        
        // 3. class
        TableViewerColumn colClass = new TableViewerColumn(viewer, SWT.LEFT);
        colClass.getColumn().setText("class");
        colClass.getColumn().setWidth(100);
        colClass.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TableRow row = (TableRow)element;
                return row.getClassName();
            }
        });
        
        // 4. caption
        TableViewerColumn colCaption = new TableViewerColumn(viewer, SWT.LEFT);
        colCaption.getColumn().setText("caption");
        colCaption.getColumn().setWidth(320);
        colCaption.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                TableRow row = (TableRow)element;
                return row.getCaption();
            }
        });
        colCaption.setEditingSupport(new TextEditingSupport(viewer) {
            @Override
            protected String get(Object e) {
                return ((TableRow)e).getCaption();
            }
            @Override
            protected void set(Object e, String v) {
                ((TableRow)e).setCaption(v);
            }
        });
    }

    /**
     * Base for the text-editable columns; each column gets one TextCellEditor, shared by all its
     * rows, and subclasses supply only the getter and setter.
     */
    private abstract static class TextEditingSupport extends EditingSupport {
        private final TextCellEditor editor;
        public TextEditingSupport(TableViewer viewer) {
            super(viewer);
            editor = new TextCellEditor(viewer.getTable());
        }
        @Override protected CellEditor getCellEditor(Object e) { return editor; }
        @Override protected boolean canEdit(Object e) { return true; }
        /**
         * A null value is shown as "" because the text editor expects a String.
         */
        @Override protected Object getValue(Object e) { String v = get(e); return v == null ? "" : v; }
        /**
         * Refreshes just the edited row so its label shows the new value at once.
         */
        @Override protected void setValue(Object e, Object v) { set(e, String.valueOf(v)); getViewer().update(e, null); }
        protected abstract String get(Object e);
        protected abstract void set(Object e, String v);
    }    
    
    /**
     * For each source file, parses it as XML, applies each row's id and caption to the table at
     * the same position among that file's table elements, and overwrites the file as UTF-8.
     */
    private void saveToSource() {
        if (rows == null || rows.isEmpty()) return;
        // 파일별로 그룹화
        Map<File, List<TableRow>> byFile = rows.stream().collect(Collectors.groupingBy(TableRow::getFile));

        for (Map.Entry<File, List<TableRow>> entry : byFile.entrySet()) {
            File file = entry.getKey();
            List<TableRow> fileRows = entry.getValue();

            try {
                // 1. 파일 읽기
                Document doc = Jsoup.parse(file, "UTF-8", "", Parser.xmlParser());

                // 2. 모든 table 요소
                Elements tables = doc.select("table");
                // Position counter: the first row of a file goes to the first table element, the
                // second row to the second, and so on.
                int index = 0;
                for (TableRow row : fileRows) {
                    // 수집한 순서(문서 순서)대로 id 와 caption 을 반영한다
                    Element table = tables.get(index++);
                    // An empty id or caption leaves the existing attribute or caption unchanged; a
                    // non-empty caption replaces the text of the existing caption, or of a new
                    // caption inserted as the table's first child.
                    if (!row.getId().isEmpty()) table.attr("id", row.getId());
                    if (!row.getCaption().isEmpty()) {
                        Element caption = table.selectFirst("caption");
                        (caption != null ? caption : table.prependElement("caption")).text(row.getCaption());
                    }
                }

                // 3. 파일에 덮어쓰기 (UTF-8)
                FileUtils.writeStringToFile(file, doc.outerHtml(), StandardCharsets.UTF_8);

            } catch (Exception e) {
                // A failure for one file skips only that file's write, because the write comes
                // last in the try; the remaining files are still processed.
                e.printStackTrace();
            }
        }

        System.out.println("table 태그에 접근성 속성이 반영되었습니다.");
    }    
    
    /**
     * Ranks front-matter files 1 to 5 and chapter files from 100000 upward. Any other file ranks
     * Integer.MAX_VALUE, so it sorts last.
     */
    private Comparator<TableRow> getTableRowComparator() {
        return Comparator.comparingInt(row -> {
            String fileName = row.getFile().getName().toLowerCase();

            if (fileName.equals("cover.xhtml")) return 1;
            if (fileName.equals("nav.xhtml")) return 2;
            if (fileName.equals("loi.xhtml")) return 3;
            if (fileName.equals("lot.xhtml")) return 4;
            if (fileName.equals("author.xhtml")) return 5;

            if (fileName.startsWith("chapter")) {
                int[] parts = extractChapterNumbers(fileName);
                // For example, chapter3-2.xhtml gives {3, 2}, so 100000 + 3000 + 2 = 103002, and
                // chapter12.xhtml gives 112000; a sub-number of 1000 or more would pass into the
                // next main number.
                return 100000 + parts[0] * 1000 + parts[1];
            }

            return Integer.MAX_VALUE;
        });
    }

    /**
     * Strips "chapter" and ".xhtml", splits on "-" into main and sub numbers, and drops non-digits
     * from each part before parsing.
     */
    private int[] extractChapterNumbers(String fileName) {
        String numbers = fileName.replace("chapter", "").replace(".xhtml", "");
        int main = 0;
        int sub = 0;
        try {
            if (numbers.contains("-")) {
                String[] tokens = numbers.split("-");
                main = Integer.parseInt(tokens[0].replaceAll("[^0-9]", ""));
                sub = Integer.parseInt(tokens[1].replaceAll("[^0-9]", ""));
            } else {
                main = Integer.parseInt(numbers.replaceAll("[^0-9]", ""));
            }
        } catch (Exception e) {
            // Unparseable names such as chapterintro.xhtml (empty digits) or chapter3-.xhtml (no
            // second token) rank 100000 + 999999000 + 999999 = 1001098999. That is still below
            // Integer.MAX_VALUE, so they sort after parsed chapters but before other files.
            return new int[]{999999, 999999};
        }
        return new int[]{main, sub};
    }
    
    @PreDestroy
    public void dispose() {
    }
}
