/*
 * Collects the settings for inserting an image: a file path, a width from 1 to 100 percent, an alt
 * text and three option flags. The form is a three-column grid. okPressed copies the widget values
 * into plain fields, so the getters still work after the dialog has closed and its widgets are
 * gone. An empty path keeps the dialog open with an error message.
 */
package kr.co.galnetra.epub.solution.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class ImageSelectDialog extends TitleAreaDialog {

    // 입력 상태
    private Text imagePathText;
    private Button browseBtn;

    private Spinner widthSpinner;      // % 단위
    private Text descText;             // alt 설명

    private Button figcaptionCheck;    // figcaption 추가
    private Button coverCheck;         // 표지 이미지
    private Button radiusCheck;        // Radius 적용

    // 결과
    private String imagePath = "";
    /**
     * Callers read these defaults if the dialog is cancelled, since only okPressed overwrites
     * them.
     */
    private int widthPercent = 100;
    private String description = "";
    private boolean useFigcaption = false;
    private boolean coverImage = false;
    private boolean radiusImage = false;

    public ImageSelectDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("이미지 삽입");
        // Fixed minimum size; because isResizable returns false, the user can't resize the shell.
        newShell.setMinimumSize(640, 420);
    }

    @Override
    protected boolean isResizable() {
        return false;
    }

    @Override
    public void create() {
        super.create();
        setTitle("이미지 삽입");
        setMessage("이미지 파일을 선택하고 폭/설명/옵션을 지정하세요.");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);

        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
        // Three columns: a label, an input, and a third cell holding the browse button or an empty
        // filler Label, so every row keeps the same alignment.
        GridLayout gl = new GridLayout(3, false);
        gl.marginWidth = 10;
        gl.marginHeight = 10;
        gl.verticalSpacing = 8;
        gl.horizontalSpacing = 8;
        container.setLayout(gl);

        // 이미지 파일
        Label l1 = new Label(container, SWT.NONE);
        l1.setText("이미지 파일");
        l1.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        imagePathText = new Text(container, SWT.BORDER);
        imagePathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        browseBtn = new Button(container, SWT.PUSH);
        browseBtn.setText("찾기...");
        browseBtn.addListener(SWT.Selection, e -> {
            FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
            // The first filter joins the image extensions with semicolons into one choice, and the
            // second shows all files. open() returns null on cancel, which leaves the typed path
            // unchanged.
            fd.setFilterExtensions(new String[]{"*.png;*.jpg;*.jpeg;*.gif;*.webp;*.svg", "*.*"});
            String sel = fd.open();
            if (sel != null) imagePathText.setText(sel);
        });

        // 폭(%)
        Label l2 = new Label(container, SWT.NONE);
        l2.setText("폭(%)");
        l2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        widthSpinner = new Spinner(container, SWT.BORDER);
        // Range 1..100 with 100 preselected, so the width can be neither 0 nor above full width.
        widthSpinner.setMinimum(1);
        widthSpinner.setMaximum(100);
        widthSpinner.setSelection(100);
        widthSpinner.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        new Label(container, SWT.NONE); // filler

        // 설명(alt)
        Label l3 = new Label(container, SWT.NONE);
        l3.setText("설명(alt)");
        l3.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        descText = new Text(container, SWT.BORDER);
        GridData gdDesc = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // Spanning two columns lets the alt text take the filler's place in this row.
        gdDesc.horizontalSpan = 2;
        descText.setLayoutData(gdDesc);

        // figcaption
        Label l4 = new Label(container, SWT.NONE);
        l4.setText("figcaption 추가");
        figcaptionCheck = new Button(container, SWT.CHECK);
        figcaptionCheck.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        new Label(container, SWT.NONE); // filler

        // cover / radius
        Label l5 = new Label(container, SWT.NONE);
        l5.setText("표지(cover) 이미지");
        coverCheck = new Button(container, SWT.CHECK);
        coverCheck.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        new Label(container, SWT.NONE); // filler

        Label l6 = new Label(container, SWT.NONE);
        l6.setText("Radius 적용");
        radiusCheck = new Button(container, SWT.CHECK);
        radiusCheck.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        new Label(container, SWT.NONE); // filler

        // Applies the dialog font to every control built here so they match the standard button
        // bar.
        Dialog.applyDialogFont(container);
        return area;
    }

    @Override
    protected void okPressed() {
        // Values are copied before validation, so a rejected OK still updates the fields.
        // super.okPressed() runs only with a non-empty path and closes the dialog with the OK
        // code.
        imagePath = safe(imagePathText.getText());
        widthPercent = widthSpinner.getSelection();
        description = safe(descText.getText());
        useFigcaption = figcaptionCheck.getSelection();
        coverImage = coverCheck.getSelection();
        radiusImage = radiusCheck.getSelection();

        // A path of only spaces trims to empty and is rejected here as well.
        if (imagePath.isEmpty()) {
            setErrorMessage("이미지 파일을 선택해 주세요.");
            return;
        }
        super.okPressed();
    }

    private String safe(String s) {
        // Trims the input and turns null into an empty string.
        return s == null ? "" : s.trim();
    }

    public String getImagePath() { return imagePath; }
    public int getWidthPercent() { return widthPercent; }
    public String getDescription() { return description; }
    public boolean isUseFigcaption() { return useFigcaption; }
    public boolean isCoverImage() { return coverImage; }
    public boolean isRadiusImage() { return radiusImage; }
}
