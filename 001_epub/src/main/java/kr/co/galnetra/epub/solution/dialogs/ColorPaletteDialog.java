/*
 * Colour picker that extends JFace Dialog but overrides open() to build its own modal shell and
 * event loop, so Dialog's createDialogArea path is not used. All state is the three-element
 * currentHSV array: hue from 0 to 360, saturation and value from 0 to 1. The hue scale, clicks on
 * the 200×200 saturation/value canvas and the recent-colour swatches all write into it. Each
 * change then redraws the canvas or refreshes the preview through updatePreview. The builders add
 * label/control pairs to a two-column grid in call order, and their listeners refer to widgets
 * made by later builders, which is fine because those only run after every builder has finished.
 * OK saves the colour, passes it to the callback and disposes the shell.
 */
package kr.co.galnetra.epub.solution.dialogs;

import kr.co.galnetra.epub.solution.preferences.ColorPreference;
import kr.co.galnetra.epub.solution.utils.EpubColorUtil;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;

public class ColorPaletteDialog extends Dialog {
    /**
     * Shared mutable state that every listener reads and writes. It is updated in place, never
     * replaced, and the callback receives this same array.
     */
    private float[] currentHSV = {0f, 1f, 1f};  // H(0-360), S, V
    private Scale hueScale;
    private Canvas pickerCanvas;
    private final ColorSelectedCallback callback;
    private Composite previewBox;
    private Label infoLabel;
    private final Shell parentShell;
    private Color backgroundColor;

    public interface ColorSelectedCallback {
        void onColorSelected(float[] hsv);
    }

    public ColorPaletteDialog(Shell parent, ColorSelectedCallback callback) {
        super(parent);
        this.parentShell = parent;
        this.callback = callback;
        // 연한 하늘색
        backgroundColor = new Color(parent.getDisplay(), 220, 235, 250);
    }

    public int open() {
        Shell shell = new Shell(parentShell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        shell.setText("컬러 선택");
        shell.setLayout(new GridLayout(2, false));

        shell.setBackground(backgroundColor);
        // Single-element array initialised to CANCEL.
        int[] result = {CANCEL}; // 기본값 CANCEL

        createHueSlider(shell);
        createSVPicker(shell);
        createPreview(shell);
        createRecentColors(shell);
        createButtons(shell);

        shell.pack();
        shell.open();

        Display display = parentShell.getDisplay();
        // Blocks until OK, Cancel or the window's close box disposes the shell.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return result[0];
    }

    private void createHueSlider(Composite parent) {
        Label hue = new Label(parent, SWT.NONE);
        hue.setText("Hue:");
        hue.setBackground(backgroundColor); // Label 배경 통일
        hueScale = new Scale(parent, SWT.HORIZONTAL);
        // The minimum stays at the default 0, so the selection equals hue in whole degrees.
        hueScale.setMaximum(360);
        hueScale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        hueScale.setSelection((int)currentHSV[0]);

        hueScale.addListener(SWT.Selection, e -> {
            // The integer selection is widened to float, so hue set from the scale has no
            // fraction.
            currentHSV[0] = hueScale.getSelection();
            pickerCanvas.redraw();
            updatePreview(previewBox, infoLabel);
        });
        hueScale.setBackground(backgroundColor);
    }

    private void createSVPicker(Composite parent) {
        Label sv = new Label(parent, SWT.NONE);
        sv.setText("Saturation/Value:");
        sv.setBackground(backgroundColor); // Label 배경 통일
        pickerCanvas = new Canvas(parent, SWT.BORDER);
        pickerCanvas.setLayoutData(new GridData(200, 200));

        pickerCanvas.addPaintListener(e -> {
            GC gc = e.gc;
            // Paints pixel by pixel with the same mapping the click handler uses: x gives
            // saturation from 0 at the left to 1 at the right, and y gives value from 1 at the top
            // to 0 at the bottom. Dividing by 199 lets both edge pixels hit the exact ends, for
            // example x=199 gives s=1 and y=199 gives v=0.
            for (int y = 0; y < 200; y++) {
                for (int x = 0; x < 200; x++) {
                    float s = x / 199f;
                    float v = 1f - y / 199f;
                    float[] hsv = {currentHSV[0], s, v};
                    RGB rgb = EpubColorUtil.hsvToRGB(hsv);
                    gc.setForeground(new Color(parent.getDisplay(), rgb));
                    gc.drawPoint(x, y);
                }
            }
        });

        pickerCanvas.addListener(SWT.MouseDown, e -> {
            // Uses the paint mapping, so a click at (99, 50) gives s≈0.497 and v≈0.749. The hue
            // does not change, so only the preview is refreshed, not the canvas.
            currentHSV[1] = e.x / 199f;
            currentHSV[2] = 1f - e.y / 199f;
            updatePreview(previewBox, infoLabel);
        });
    }

    private void createPreview(Composite parent) {
        Label preview = new Label(parent, SWT.NONE);
        preview.setText("미리보기:");
        preview.setBackground(backgroundColor); // Label 배경 통일
        previewBox = new Composite(parent, SWT.BORDER);
        previewBox.setLayoutData(new GridData(100, 40));
        // infoLabel does not exist yet, so null is passed here; the call after it is created fills
        // in the text.
        updatePreview(previewBox, null);

        infoLabel = new Label(parent, SWT.NONE);
        infoLabel.setBackground(backgroundColor); // Label 배경 통일
        // Spanning two columns makes the info line take a full row of the grid.
        infoLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        updatePreview(previewBox, infoLabel);
    }

    private void updatePreview(Composite preview, Label info) {
        RGB rgb = EpubColorUtil.hsvToRGB(currentHSV);
        preview.setBackground(new Color(preview.getDisplay(), rgb));
        if (info != null) {
            // For example, hue 120, s 0.5 and v 1 print as "HSV: 120.0, 0.50, 1.00" followed by
            // the converted RGB.
            info.setText(String.format("HSV: %.1f, %.2f, %.2f  |  RGB: %d, %d, %d",
                    currentHSV[0], currentHSV[1], currentHSV[2], rgb.red, rgb.green, rgb.blue));
        }
    }

    private void createRecentColors(Composite parent) {
        Label latestColor = new Label(parent, SWT.NONE);
        latestColor.setText("최근 색상:");
        latestColor.setBackground(backgroundColor); // Label 배경 통일
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        container.setLayout(new RowLayout(SWT.HORIZONTAL));

        // Adds one 24×24 swatch per stored colour, and each listener captures its own hsv array.
        for (float[] hsv : ColorPreference.getRecentColors()) {
            RGB rgb = EpubColorUtil.hsvToRGB(hsv);
            Button btn = new Button(container, SWT.PUSH);
            btn.setLayoutData(new RowData(24, 24));
            Color color = new Color(parent.getDisplay(), rgb);
            btn.setBackground(color);
            btn.setText(""); // 버튼 안 글자 없이
            btn.addListener(SWT.Selection, e -> {
                // Copies the values into the existing array so every listener keeps sharing it.
                // The scale then shows the hue cut to an int, so 210.7 shows as 210, while
                // currentHSV keeps 210.7.
                System.arraycopy(hsv, 0, currentHSV, 0, 3);
                hueScale.setSelection((int)currentHSV[0]);
                pickerCanvas.redraw();
                updatePreview(previewBox, infoLabel);
            });
        }
    }

    private void createButtons(Composite parent) {
        Composite btns = new Composite(parent, SWT.NONE);
        // END alignment over both columns puts the buttons at the right edge.
        btns.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
        btns.setLayout(new RowLayout());
        btns.setBackground(backgroundColor); // Composite 배경 통일

        Button ok = new Button(btns, SWT.PUSH);
        ok.setText("확인");
        ok.addListener(SWT.Selection, e -> {
            // The colour is saved before the callback runs and before the shell is disposed, which
            // ends the loop in open().
            ColorPreference.saveColor(currentHSV);
            callback.onColorSelected(currentHSV);
            parent.getShell().dispose();
        });

        Button cancel = new Button(btns, SWT.PUSH);
        cancel.setText("취소");
        cancel.addListener(SWT.Selection, e -> parent.getShell().dispose());
    }

    private RGB convertHSVtoRGB(float[] hsv) {
        return EpubColorUtil.hsvToRgb(hsv[0], hsv[1], hsv[2]);
    }

    /**
     * Lowercase two-digit hex per channel, so RGB(255, 128, 0) becomes "#ff8000".
     */
    private String rgbToHex(RGB rgb) {
        return String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue);
    }
}
