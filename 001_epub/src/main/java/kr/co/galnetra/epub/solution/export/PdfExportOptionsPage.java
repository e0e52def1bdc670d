/*
 * First wizard page; it builds SWT controls bound to a shared PdfExportOptions. Each control is
 * seeded from the current option value and writes back to it on every change, so the options
 * object always matches the widgets and no finish step copies values over. The root grid has two
 * columns: checkboxes, the exclusion field and the margin group span both columns, while max pages
 * and paper size each sit as a label beside a control. The page is marked complete at once, so no
 * value here blocks moving on.
 */
package kr.co.galnetra.epub.solution.export;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

import kr.co.galnetra.epub.solution.export.PdfExportOptions.PaperSize;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class PdfExportOptionsPage extends WizardPage {
    /**
     * The page holds the caller's instance and does not copy it, so every edit lands in the object
     * the other pages and the caller see.
     */
    private final PdfExportOptions opt;

    public PdfExportOptionsPage(PdfExportOptions opt) {
        super("pdfExportOptions");
        this.opt = opt;
        setTitle("PDF 내보내기 옵션");
        setDescription("EPUB 3.0 프로젝트의 XHTML/CSS를 PDF로 변환합니다.");
    }

    @Override
    public void createControl(Composite parent) {
        Composite root = new Composite(parent, SWT.NONE);
        root.setLayout(new GridLayout(2, false));

        // 포함 옵션
        check(root, "표지 포함(cover.xhtml 또는 cover-image)", opt.isIncludeCover(), opt::setIncludeCover);
        // Each check call adds one full-width checkbox whose listener passes the new checked state
        // to the matching setter.
        check(root, "프로젝트 CSS 적용(XHTML link stylesheet 수집)", opt.isApplyProjectCss(), opt::setApplyProjectCss);
        check(root, "챕터마다 새 페이지 시작", opt.isChapterPageBreak(), opt::setChapterPageBreak);
        check(root, "페이지 번호 표시", opt.isShowPageNumbers(), opt::setShowPageNumbers);
        check(root, "헤더에 책 제목 표시(OPF dc:title)", opt.isShowHeaderTitle(), opt::setShowHeaderTitle);
        
        Label lblExclude = new Label(root, SWT.NONE);
        lblExclude.setText("제외 페이지 (예: 1,3,5-7)");
        lblExclude.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

        Text txtExcludePages = new Text(root, SWT.BORDER);
        txtExcludePages.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        txtExcludePages.setMessage("예: 1,3,5-7");
        txtExcludePages.setText(opt.getExcludePages() == null ? "" : opt.getExcludePages());
        // The trimmed text is stored on every keystroke; clearing the field stores an empty string
        // rather than null.
        txtExcludePages.addModifyListener(ev -> opt.setExcludePages(txtExcludePages.getText().trim()));

        Label lblMax = new Label(root, SWT.NONE);
        lblMax.setText("최대 페이지 수 (예: 12)");

        // No initial text comes from getMaxPdfPages, so the field starts empty even when the
        // options already hold a limit.
        Text txtMax = new Text(root, SWT.BORDER);
        txtMax.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        txtMax.setMessage("예: 12");
        // Any text that is not a whole number, such as an empty field or "12a", resets the limit
        // to null instead of keeping the last valid value; "0" or "-3" parse and are stored.
        txtMax.addModifyListener(ev -> {
            try {
                opt.setMaxPdfPages(Integer.parseInt(txtMax.getText().trim()));
            } catch (Exception ex) {
                opt.setMaxPdfPages(null);
            }
        });

        // 용지 크기
        new Label(root, SWT.NONE).setText("용지 크기");
        Combo paperCombo = new Combo(root, SWT.DROP_DOWN | SWT.READ_ONLY);
        paperCombo.setItems(new String[] { "A4", "LETTER" });
        // Index 0 maps to A4 and any other index maps to LETTER, so the item order in setItems
        // must stay A4 then LETTER.
        paperCombo.select(opt.getPaperSize() == PaperSize.A4 ? 0 : 1);
        paperCombo.addListener(SWT.Selection, e -> opt.setPaperSize(paperCombo.getSelectionIndex() == 0 ? PaperSize.A4 : PaperSize.LETTER));

        // 여백 (mm)
        Group margin = new Group(root, SWT.NONE);
        margin.setText("여백 (mm)");
        // Four columns hold two label/spinner pairs per row, so top and right sit on the first row
        // and bottom and left on the second.
        margin.setLayout(new GridLayout(4, false));
        margin.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

        spinner(margin, "상", opt.getMarginTopMm(), opt::setMarginTopMm);
        spinner(margin, "우", opt.getMarginRightMm(), opt::setMarginRightMm);
        spinner(margin, "하", opt.getMarginBottomMm(), opt::setMarginBottomMm);
        spinner(margin, "좌", opt.getMarginLeftMm(), opt::setMarginLeftMm);

        setControl(root);
        // No field is checked here, so Next or Finish is possible with any values typed.
        setPageComplete(true);
    }

    /**
     * The checkbox spans both grid columns, and its listener fires on each toggle with the new
     * checked state.
     */
    private Button check(Composite root, String text, boolean init, Consumer<Boolean> onChange) {
        Button b = new Button(root, SWT.CHECK);
        b.setText(text);
        b.setSelection(init);
        b.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        b.addListener(SWT.Selection, e -> onChange.accept(b.getSelection()));
        return b;
    }

    /**
     * The selection stays within 0–50 mm, stepping by 1 with the arrows and by 5 with page keys.
     * The options are written only on a Selection event, so the value is pushed back only after
     * the user changes the spinner.
     */
    private Spinner spinner(Composite parent, String label, int initial, IntConsumer onChange) {
        new Label(parent, SWT.NONE).setText(label);
        Spinner sp = new Spinner(parent, SWT.BORDER);
        sp.setMinimum(0);
        sp.setMaximum(50);
        sp.setSelection(initial);
        sp.setIncrement(1);
        sp.setPageIncrement(5);
        sp.addListener(SWT.Selection, e -> onChange.accept(sp.getSelection()));
        return sp;
    }
}
