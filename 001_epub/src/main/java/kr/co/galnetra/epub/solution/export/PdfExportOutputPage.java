/*
 * Second wizard page, where the user picks the PDF output path. The text field starts with a
 * default path in the project folder. Every change to it, typed or set from the save dialog, runs
 * validate, which stores a File in the shared options and sets the page's error message and
 * completion state.
 */
package kr.co.galnetra.epub.solution.export;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class PdfExportOutputPage extends WizardPage {
    private final IProject project;
    private final PdfExportOptions opt;
    /**
     * Created in createControl; validate and openSaveDialog both use it, so they can only run
     * after createControl has built the field.
     */
    private Text pathText;

    public PdfExportOutputPage(IProject project, PdfExportOptions opt) {
        super("pdfExportOutput");
        this.project = project;
        this.opt = opt;
        setTitle("저장 위치");
        setDescription("PDF 파일 저장 경로를 선택합니다.");
    }

    @Override
    public void createControl(Composite parent) {
        Composite root = new Composite(parent, SWT.NONE);
        root.setLayout(new GridLayout(3, false));

        new Label(root, SWT.NONE).setText("출력 파일");

        pathText = new Text(root, SWT.BORDER);
        pathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The listener is attached before the default text is set, so that setText already runs
        // validate.
        pathText.addModifyListener(e -> validate());

        Button browse = new Button(root, SWT.PUSH);
        browse.setText("찾아보기...");
        browse.addListener(SWT.Selection, e -> openSaveDialog());

        // 기본값: 프로젝트 이름으로 제안
        String defaultPath =
                project.getLocation().append(project.getName() + ".pdf").toOSString();
        // For example, a project named book located at /ws/book gets /ws/book/book.pdf.
        pathText.setText(defaultPath);

        setControl(root);
        validate();
    }

    private void openSaveDialog() {
        FileDialog dlg = new FileDialog(getShell(), SWT.SAVE);
        dlg.setText("PDF 저장");
        dlg.setFilterExtensions(new String[] { "*.pdf" });

        // 파일명 제안
        String timestamp = java.time.LocalDateTime.now()
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        // The suggested name is the project name, an underscore, the current local time as 14
        // digits from year to second, then .pdf.
        dlg.setFileName(project.getName() + "_" + timestamp + ".pdf");

        // open returns null when the dialog is cancelled, and the field then keeps its current
        // path.
        String p = dlg.open();
        if (p != null && !p.isBlank()) {
            // setText fires the modify listener, so the chosen path is validated and stored like
            // typed text.
            pathText.setText(p);
        }
    }

    private void validate() {
        String p = pathText.getText() == null ? "" : pathText.getText().trim();
        if (p.isBlank()) {
            setErrorMessage("출력 파일 경로를 입력하세요.");
            setPageComplete(false);
            return;
        }
        // The extension check ignores case, so ".PDF" is kept as it is; otherwise the stored path
        // gets ".pdf" added (for example, "out/report" becomes "out/report.pdf") while the field
        // still shows the text as typed.
        if (!p.toLowerCase().endsWith(".pdf")) {
            // 확장자 자동 보정
            p = p + ".pdf";
        }
        // The options are overwritten on each valid edit, but a blank field leaves the last stored
        // File in place while the page is marked incomplete.
        opt.setOutputPdf(new File(p));
        setErrorMessage(null);
        setPageComplete(true);
    }
}
