/*
 * Collects table-insertion options in a JFace title-area dialog: row and column counts, header row
 * and header column flags, caption, CSS class, column width percentages, column alignments, and
 * whether to convert the selection. createDialogArea builds label/control pairs seeded from the
 * fields' defaults. okPressed copies the widget values back into those fields. The getters
 * therefore report the user's choices only after OK; before opening or after Cancel they return
 * the defaults. Text options are stored trimmed and are never null.
 */
package kr.co.galnetra.epub.solution.dialogs;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class TableSizeDialog extends TitleAreaDialog {
    /**
     * Widget references are assigned in createDialogArea and read only in okPressed, while the
     * widgets still exist.
     */
    private Spinner rowSpinner, colSpinner;
    private Button headerCheck, headerFirstColCheck, useSelectionCheck;
    private Text captionText, classText, widthsText, alignsText;

    /**
     * These defaults also seed the widgets, and they stay unchanged when the dialog is cancelled.
     */
    private int rows = 3, cols = 3;
    private boolean header = true;
    private boolean headerFirstCol = false;
    private String caption = "";
    private String tableClass = "";
    /**
     * Raw comma-separated text such as "30,40,30"; nothing here parses or checks it.
     */
    private String colPercents = "";
    private String colAligns = "";
    private boolean useSelection = true;

    public TableSizeDialog(Shell parentShell) { super(parentShell); }

    @Override
    public void create() {
        // The title and message go into the title area, which exists only after super.create() has
        // built the dialog contents.
        super.create();
        setTitle("테이블 삽입(확장)");
        setMessage("행/열·헤더·캡션·colgroup·정렬·선택영역 파싱 등 옵션을 설정하세요.");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Two columns put each Label beside its control, one option per row, so the creation order
        // below fixes the on-screen order.
        GridLayout gl = new GridLayout(2, false);
        gl.marginWidth = 10; gl.marginHeight = 10;
        gl.verticalSpacing = 8; gl.horizontalSpacing = 10;
        container.setLayout(gl);

        // rows
        new Label(container, SWT.NONE).setText("행(Row)");
        rowSpinner = new Spinner(container, SWT.BORDER);
        // The spinner keeps the value within 1..500, so getRows never reports less than one row.
        rowSpinner.setMinimum(1); rowSpinner.setMaximum(500); rowSpinner.setSelection(rows);
        rowSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // cols
        new Label(container, SWT.NONE).setText("열(Col)");
        colSpinner = new Spinner(container, SWT.BORDER);
        // Columns are limited to 1..50, a smaller range than the rows.
        colSpinner.setMinimum(1); colSpinner.setMaximum(50); colSpinner.setSelection(cols);
        colSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // header row
        new Label(container, SWT.NONE).setText("첫 행을 헤더(th)");
        headerCheck = new Button(container, SWT.CHECK);
        headerCheck.setSelection(header);

        // header first col
        new Label(container, SWT.NONE).setText("첫 열을 헤더(th, scope=\"row\")");
        headerFirstColCheck = new Button(container, SWT.CHECK);
        headerFirstColCheck.setSelection(headerFirstCol);

        // caption
        new Label(container, SWT.NONE).setText("캡션");
        captionText = new Text(container, SWT.BORDER);
        captionText.setMessage("예) 표 1. 판매 요약");
        captionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // class
        new Label(container, SWT.NONE).setText("table class (공백 구분)");
        classText = new Text(container, SWT.BORDER);
        classText.setMessage("예) zebra compact");
        classText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // colgroups widths
        new Label(container, SWT.NONE).setText("열 너비 % (콤마)");
        widthsText = new Text(container, SWT.BORDER);
        widthsText.setMessage("예) 30,40,30");
        widthsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // col aligns
        new Label(container, SWT.NONE).setText("열 정렬 (L/C/R 콤마)");
        alignsText = new Text(container, SWT.BORDER);
        alignsText.setMessage("예) L,C,R");
        alignsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // use selection
        new Label(container, SWT.NONE).setText("선택 영역을 표로 변환");
        useSelectionCheck = new Button(container, SWT.CHECK);
        useSelectionCheck.setSelection(useSelection);

        return area;
    }

    @Override
    protected void okPressed() {
        // Values are read before super.okPressed() closes the dialog, because the widgets are
        // disposed once it closes and can no longer be queried.
        rows = rowSpinner.getSelection();
        cols = colSpinner.getSelection();
        header = headerCheck.getSelection();
        headerFirstCol = headerFirstColCheck.getSelection();
        caption = safe(captionText.getText());
        tableClass = safe(classText.getText());
        colPercents = safe(widthsText.getText());
        colAligns = safe(alignsText.getText());
        useSelection = useSelectionCheck.getSelection();
        super.okPressed();
    }

    /**
     * Null becomes "", and surrounding whitespace is dropped: "  zebra compact " becomes "zebra
     * compact".
     */
    private String safe(String s){ return s==null? "": s.trim(); }

    // Getters
    public int getRows() { return rows; }
    public int getCols() { return cols; }
    public boolean isHeader() { return header; }
    public boolean isHeaderFirstCol() { return headerFirstCol; }
    public String getCaption() { return caption; }
    public String getTableClass() { return tableClass; }
    public String getColPercents() { return colPercents; }
    public String getColAligns() { return colAligns; }
    public boolean isUseSelection() { return useSelection; }
}
