/*
 * Interactive WCAG contrast calculator with two hex text fields, background and text colour, each
 * paired with a colour-picker button. Every edit to either field runs updateFromHexTexts, which
 * parses both values, replaces the preview label's colours and recomputes the ratio and the
 * pass/fail lines. A picker only writes hex into its text field, so it goes through the same path.
 * The part owns two Color objects, which are swapped on each valid edit and disposed when the
 * parent composite is disposed.
 */
package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.PostConstruct;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class AccessibilityContrastCheckerPart {

	/**
	 * The hex fields are the single source of truth; the preview colours and the result labels are
	 * always derived from them.
	 */
	private Text txtBgHex;
	private Text txtFgHex;

	private Label lblPreview;
	private Label lblRatio;
	private Label lblResult;

	/**
	 * The colours currently painted on the preview; each valid edit disposes the old pair before
	 * creating the new one.
	 */
	private Color bgColor;
	private Color fgColor;

    @PostConstruct
    public void createControls(Composite parent) {
        parent.setLayout(new GridLayout(1, false));

        Group grpColors = new Group(parent, SWT.NONE);
        grpColors.setText("명도 대비 색상 설정");
        grpColors.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        grpColors.setLayout(new GridLayout(3, false));

        Label lblBg = new Label(grpColors, SWT.NONE);
        lblBg.setText("배경색 (#RRGGBB):");

        txtBgHex = new Text(grpColors, SWT.BORDER);
        txtBgHex.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Same literal as the initial bgColor below, so the field and the preview agree before any
        // update runs.
        txtBgHex.setText("#08203B");

        Button btnBgPick = new Button(grpColors, SWT.PUSH);
        btnBgPick.setText("배경색 선택...");
        btnBgPick.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // pickColor only sets the field's text; the modify listener registered later does
                // the recalculation.
                pickColor(txtBgHex, true, parent.getDisplay());
            }
        });

        Label lblFg = new Label(grpColors, SWT.NONE);
        lblFg.setText("글자색 (#RRGGBB):");

        txtFgHex = new Text(grpColors, SWT.BORDER);
        txtFgHex.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        txtFgHex.setText("#FFFFFF");

        Button btnFgPick = new Button(grpColors, SWT.PUSH);
        btnFgPick.setText("글자색 선택...");
        btnFgPick.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                pickColor(txtFgHex, false, parent.getDisplay());
            }
        });

		Group grpPreview = new Group(parent, SWT.NONE);
		grpPreview.setText("미리보기");
		grpPreview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		grpPreview.setLayout(new GridLayout(1, false));

		lblPreview = new Label(grpPreview, SWT.CENTER);
		lblPreview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		lblPreview.setText("예시 텍스트\nExample Text 123");
		lblPreview.setAlignment(SWT.CENTER);

		Display display = parent.getDisplay();
		// Initial colours let the preview paint before the result group exists; updateFromHexTexts
		// recreates them shortly afterwards.
		bgColor = new Color(display, hexToRGB("#08203B"));
		fgColor = new Color(display, hexToRGB("#FFFFFF"));
		applyColorsToPreview();

        Group grpResult = new Group(parent, SWT.NONE);
        grpResult.setText("명도 대비 결과");
        grpResult.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
        grpResult.setLayout(new GridLayout(2, false));

        Label lblRatioTitle = new Label(grpResult, SWT.NONE);
        lblRatioTitle.setText("명도 대비 비율:");
        lblRatio = new Label(grpResult, SWT.NONE);
        lblRatio.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Label lblResultTitle = new Label(grpResult, SWT.NONE);
        lblResultTitle.setText("WCAG 결과:");
        lblResult = new Label(grpResult, SWT.NONE);
        lblResult.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Listeners are attached only after lblRatio and lblResult exist, because
        // updateFromHexTexts writes to them, even in its catch block. The earlier setText calls
        // therefore fire nothing.
        ModifyListener modifyListener = new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                updateFromHexTexts(parent.getDisplay());
            }
        };
        txtBgHex.addModifyListener(modifyListener);
        txtFgHex.addModifyListener(modifyListener);

        // Fills the ratio and result labels for the default colours, since the initial setText
        // calls ran before any listener was attached.
        updateFromHexTexts(parent.getDisplay());

        // The Color objects are released together with the widget tree rather than through a
        // @PreDestroy method.
        parent.addListener(SWT.Dispose, (event) -> {
            if (bgColor != null && !bgColor.isDisposed())
                bgColor.dispose();
            if (fgColor != null && !fgColor.isDisposed())
                fgColor.dispose();
        });
    }


	@Focus
	public void onFocus() {
		if (txtBgHex != null && !txtBgHex.isDisposed()) {
			txtBgHex.setFocus();
		}
	}

	private void pickColor(Text targetText, boolean isBg, Display display) {
		// The dialog starts from the field's current colour when it parses; a bad value leaves the
		// dialog default. A cancelled dialog returns null and the field is left as it is.
		ColorDialog dialog = new ColorDialog(targetText.getShell());
		try {
			RGB current = hexToRGB(targetText.getText().trim());
			dialog.setRGB(current);
		} catch(Exception e) {
			// ignore - 기존 값이 잘못되어 있으면 기본 dialog 사용
		}
		RGB rgb = dialog.open();
		if (rgb != null) {
			// Uppercase two-digit channels, e.g. RGB(8, 32, 59) becomes "#08203B", which hexToRGB
			// reads back.
			String hex = String.format("#%02X%02X%02X", rgb.red, rgb.green, rgb.blue);
			targetText.setText(hex);
		}
	}

	/**
	 * Accepts surrounding whitespace and an optional leading '#', then exactly six hex digits,
	 * e.g. "#08203B" gives 8, 32, 59. Other lengths throw IllegalArgumentException and non-hex
	 * digits throw NumberFormatException; callers catch both.
	 */
	private RGB hexToRGB(String hex) {
	    if (hex == null)
	        throw new IllegalArgumentException("hex is null");
	    hex = hex.trim();
	    if (hex.startsWith("#"))
	        hex = hex.substring(1);
	    if (hex.length() != 6)
	        throw new IllegalArgumentException("hex must be 6 digits");
	    int r = Integer.parseInt(hex.substring(0, 2), 16);
	    int g = Integer.parseInt(hex.substring(2, 4), 16);
	    int b = Integer.parseInt(hex.substring(4, 6), 16);
	    return new RGB(r, g, b);
	}

	private void updateFromHexTexts(Display display) {
	    // Both fields are parsed before anything is disposed, so a half-typed value throws early
	    // and leaves the previous colours and preview untouched.
	    try {
	        RGB bgRgb = hexToRGB(txtBgHex.getText());
	        RGB fgRgb = hexToRGB(txtFgHex.getText());

	        if (bgColor != null && !bgColor.isDisposed())
	            bgColor.dispose();
	        if (fgColor != null && !fgColor.isDisposed())
	            fgColor.dispose();

	        bgColor = new Color(display, bgRgb);
	        fgColor = new Color(display, fgRgb);
	        applyColorsToPreview();

	        updateContrastResult(bgRgb, fgRgb);

	    } catch(Exception e) {
	        // Shown while either field is invalid; the preview keeps the last valid colours.
	        lblRatio.setText("유효하지 않은 색상 값");
	        lblResult.setText("-");
	    }
	}


	private void applyColorsToPreview() {
		if (lblPreview != null && !lblPreview.isDisposed()) {
			lblPreview.setBackground(bgColor);
			lblPreview.setForeground(fgColor);
		}
	}

	// 명도 대비 계산
	private void updateContrastResult(RGB bgRgb, RGB fgRgb) {
		// Ratio is (lighter + 0.05) / (darker + 0.05) over relative luminance, so it runs from 1
		// (equal colours) to 21 (black on white: 1.05 / 0.05). Swapping text and background gives
		// the same value. The defaults #08203B on #FFFFFF give luminances of about 0.014 and 1, so
		// about 16.4 : 1.
		double bgL = relativeLuminance(bgRgb);
		double fgL = relativeLuminance(fgRgb);

		double lighter = Math.max(bgL, fgL);
		double darker = Math.min(bgL, fgL);

		double ratio = (lighter + 0.05) / (darker + 0.05);

		String ratioStr = String.format("%.2f : 1", ratio);
		lblRatio.setText(ratioStr);

		// WCAG 기준
		// AA (Normal): 4.5 이상
		// AAA (Normal): 7.0 이상
		// Large Text AA: 3.0 이상 (참고용)
		boolean passAA_Normal = ratio >= 4.5;
		// All thresholds are inclusive, so a ratio of exactly 4.5 passes normal-text AA.
		boolean passAAA_Normal = ratio >= 7.0;
		boolean passAA_Large = ratio >= 3.0;

		StringBuilder sb = new StringBuilder();
		sb.append("일반 텍스트 AA: ").append(passAA_Normal ? "통과" : "실패").append("  /  ");
		sb.append("일반 텍스트 AAA: ").append(passAAA_Normal ? "통과" : "실패").append("  /  ");
		sb.append("큰 텍스트 AA: ").append(passAA_Large ? "통과" : "실패");

		lblResult.setText(sb.toString());
	}

	// WCAG 기준 상대 휘도 계산
	private double relativeLuminance(RGB rgb) {
		// Each channel is scaled to 0..1 and linearised: values up to 0.03928 are divided by
		// 12.92, larger ones use ((c + 0.055) / 1.055)^2.4. The weighted sum is 0 for black and 1
		// for white, since a channel of 255 gives (1.055 / 1.055)^2.4 = 1.
		double r = rgb.red / 255.0;
		double g = rgb.green / 255.0;
		double b = rgb.blue / 255.0;

		r = (r <= 0.03928) ? (r / 12.92) : Math.pow((r + 0.055) / 1.055, 2.4);
		g = (g <= 0.03928) ? (g / 12.92) : Math.pow((g + 0.055) / 1.055, 2.4);
		b = (b <= 0.03928) ? (b / 12.92) : Math.pow((b + 0.055) / 1.055, 2.4);

		return 0.2126 * r + 0.7152 * g + 0.0722 * b;
	}
}
