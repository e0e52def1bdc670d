/*
 * Shows a resizable dialog where the user types or picks a background and a text color as #RRGGBB.
 * It previews sample text in those colors and reports the WCAG contrast ratio, with pass or fail
 * for three thresholds. createDialogArea builds the widgets and seeds both fields from the stored
 * hex strings. Each edit to either field runs updateFromHexTexts, which parses both fields, swaps
 * the two Color resources and recomputes the ratio. The two Color fields are shared by the
 * preview, the update path and a dispose listener that frees them. On OK the trimmed field texts
 * become the values the getters return.
 */
package kr.co.galnetra.epub.solution.dialogs;

import org.eclipse.jface.dialogs.TitleAreaDialog;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ContrastCheckerDialog extends TitleAreaDialog {

	private Text txtBgHex;
    private Text txtFgHex;
    private Label lblPreview;
    private Label lblRatio;
    private Label lblResult;

    /**
     * SWT colors owned by this dialog. Each replacement disposes the previous one, and the
     * container's dispose listener frees the last pair.
     */
    private Color bgColor;
    private Color fgColor;

    // 사용자가 OK를 눌렀을 때 리턴값용
    private String selectedBgHex = "#08203B";
    private String selectedFgHex = "#FFFFFF";
    
    public ContrastCheckerDialog(Shell parentShell) {
		super(parentShell);
	}
    
    @Override
    public void create() {
    	super.create();
    	setTitle("명도 대비 체크");
    	setMessage("배경색과 글자색을 선택해서 WCAG 명도 대비 기준을 확인하세요.");
    }

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(1, false));

		// 상단: 색상 입력
		Group grpColors = new Group(container, SWT.NONE);
		grpColors.setText("명도 대비 색상 설정");
		grpColors.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		grpColors.setLayout(new GridLayout(3, false));

		// 배경색
		Label lblBg = new Label(grpColors, SWT.NONE);
		lblBg.setText("배경색 (#RRGGBB):");

		txtBgHex = new Text(grpColors, SWT.BORDER);
		txtBgHex.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The field is seeded before the modify listener is attached, so this setText causes no
		// update. The first calculation runs explicitly further down.
		txtBgHex.setText(selectedBgHex);

		Button btnBgPick = new Button(grpColors, SWT.PUSH);
		btnBgPick.setText("배경색 선택...");
		btnBgPick.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A color chosen here is written into the text field. That setText fires the
				// modify listener, so preview and ratio refresh without a direct call.
				pickColor(txtBgHex, container.getDisplay());
			}
		});

		// 글자색
		Label lblFg = new Label(grpColors, SWT.NONE);
		lblFg.setText("글자색 (#RRGGBB):");

		txtFgHex = new Text(grpColors, SWT.BORDER);
		txtFgHex.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtFgHex.setText(selectedFgHex);

		Button btnFgPick = new Button(grpColors, SWT.PUSH);
		btnFgPick.setText("글자색 선택...");
		btnFgPick.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				pickColor(txtFgHex, container.getDisplay());
			}
		});

		// 미리보기
		Group grpPreview = new Group(container, SWT.NONE);
		grpPreview.setText("미리보기");
		grpPreview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		grpPreview.setLayout(new GridLayout(1, false));

		lblPreview = new Label(grpPreview, SWT.CENTER);
		lblPreview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		lblPreview.setText("예시 텍스트\nExample Text 123");
		lblPreview.setAlignment(SWT.CENTER);

		// 초기 색 세팅
		Display display = container.getDisplay();
		// These colors are built before the result labels exist. applyColorsToPreview only touches
		// lblPreview, so it can run at this point.
		bgColor = new Color(display, hexToRGB(selectedBgHex));
		fgColor = new Color(display, hexToRGB(selectedFgHex));
		applyColorsToPreview();

		// 하단: 명도 대비 결과
		Group grpResult = new Group(container, SWT.NONE);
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

		// 입력 값 변경 이벤트
		ModifyListener modifyListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateFromHexTexts(container.getDisplay());
			}
		};
		// Both fields share one listener because the ratio depends on both values, so any edit
		// reparses both fields.
		txtBgHex.addModifyListener(modifyListener);
		txtFgHex.addModifyListener(modifyListener);

		// 초기 명도 대비 계산
		updateFromHexTexts(display);

		// 컨테이너 dispose 시 색상 해제
		container.addListener(SWT.Dispose, event -> {
			// Frees the pair still held when the widget tree is disposed. The isDisposed checks
			// keep a color from being disposed twice.
			if (bgColor != null && !bgColor.isDisposed()) {
				bgColor.dispose();
			}
			if (fgColor != null && !fgColor.isDisposed()) {
				fgColor.dispose();
			}
		});

		return area;
	}
	
	// OK 버튼 → 사용자가 확정한 색상 저장
    @Override
    protected void okPressed() {
        // 현재 텍스트 필드에 있는 HEX를 최종 선택값으로
        selectedBgHex = txtBgHex.getText().trim();
        // The text is stored as typed, minus surrounding spaces, and is not parsed here.
        selectedFgHex = txtFgHex.getText().trim();

        // The fields are read before super.okPressed because closing the dialog disposes the text
        // widgets.
        super.okPressed();  // dialog 닫기
    }
    
    // Dialog 크기 조정 가능하게 하기
    @Override
    protected boolean isResizable() {
        return true;
    }
    
    // 외부에서 결과값 읽어갈 getter
    public String getSelectedBgHex() {
        return selectedBgHex;
    }

    public String getSelectedFgHex() {
        return selectedFgHex;
    }
    
    // 색상 선택
    private void pickColor(Text targetText, Display display) {
        ColorDialog dialog = new ColorDialog(getShell());
        try {
            RGB current = hexToRGB(targetText.getText().trim());
            dialog.setRGB(current);
        } catch (Exception ignore) {
            // 잘못된 HEX면 기본값에서 시작
        }

        // open() blocks until the picker closes and returns null on cancel, which leaves the field
        // unchanged.
        RGB rgb = dialog.open();
        if (rgb != null) {
            // Each channel becomes two uppercase hex digits, so red 255, green 0, blue 16 gives
            // #FF0010, the form hexToRGB reads back.
            String hex = String.format("#%02X%02X%02X", rgb.red, rgb.green, rgb.blue);
            targetText.setText(hex);
        }
    }
    
    // 16진수 색상을 RGB로 변경
    private RGB hexToRGB(String hex) {
        // Accepts exactly six hex digits with an optional leading '#' and surrounding spaces. Null
        // or a wrong length throws IllegalArgumentException, and non-hex characters make
        // Integer.parseInt throw NumberFormatException.
        if (hex == null) {
            throw new IllegalArgumentException("hex is null");
        }
        hex = hex.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        if (hex.length() != 6) {
            throw new IllegalArgumentException("hex must be 6 digits");
        }
        // Each pair of digits is one channel in 0..255, so "FF" gives 255.
        int r = Integer.parseInt(hex.substring(0, 2), 16);
        int g = Integer.parseInt(hex.substring(2, 4), 16);
        int b = Integer.parseInt(hex.substring(4, 6), 16);
        return new RGB(r, g, b);
    }
    
    // hex 입력값 반영
    private void updateFromHexTexts(Display display) {
        // Both fields are parsed before any color is disposed. A bad value in either field
        // therefore keeps the previous colors and preview and only replaces the result labels.
        try {
            RGB bgRgb = hexToRGB(txtBgHex.getText());
            RGB fgRgb = hexToRGB(txtFgHex.getText());

            if (bgColor != null && !bgColor.isDisposed()) bgColor.dispose();
            if (fgColor != null && !fgColor.isDisposed()) fgColor.dispose();

            bgColor = new Color(display, bgRgb);
            fgColor = new Color(display, fgRgb);

            applyColorsToPreview();
            updateContrastResult(bgRgb, fgRgb);
        } catch (Exception e) {
            lblRatio.setText("유효하지 않은 색상 값");
            lblResult.setText("-");
        }
    }
    
    // 미리보기 색 반영
    private void applyColorsToPreview() {
        if (lblPreview == null || lblPreview.isDisposed()) return;
        lblPreview.setBackground(bgColor);
        lblPreview.setForeground(fgColor);
    }
    
    /**
     * Computes (L1 + 0.05) / (L2 + 0.05) with the lighter luminance on top, so the result lies in
     * 1..21 whichever color is the background. For example, white on black gives (1.0 + 0.05) / (0
     * + 0.05) = 21.
     */
    private void updateContrastResult(RGB bgRgb, RGB fgRgb) {
        double bgL = relativeLuminance(bgRgb);
        double fgL = relativeLuminance(fgRgb);

        double lighter = Math.max(bgL, fgL);
        double darker = Math.min(bgL, fgL);

        double ratio = (lighter + 0.05) / (darker + 0.05);
        // Shown with two decimals, so a ratio of 4.4949 appears as "4.49 : 1".
        String ratioStr = String.format("%.2f : 1", ratio);
        lblRatio.setText(ratioStr);

        // Each threshold is inclusive, so a ratio of exactly 4.5 passes AA for normal text.
        boolean passAA_Normal = ratio >= 4.5;
        boolean passAAA_Normal = ratio >= 7.0;
        boolean passAA_Large = ratio >= 3.0; // 큰 글자 AA

        StringBuilder sb = new StringBuilder();
        sb.append("일반 텍스트 AA(4.5이상): ").append(passAA_Normal ? "통과" : "실패").append("  /  ");
        sb.append("일반 텍스트 AAA(7.0이상): ").append(passAAA_Normal ? "통과" : "실패").append("  /  ");
        sb.append("큰 텍스트 AA(3.0이상): ").append(passAA_Large ? "통과" : "실패");

        lblResult.setText(sb.toString());
    }
    
    // 상대 명도 계산 (WCAG 공식)
    private double relativeLuminance(RGB rgb) {
        // Scales each channel to 0..1 and then linearises it. Values at or below 0.03928 are
        // divided by 12.92, and the rest use ((c + 0.055) / 1.055)^2.4. A channel of 255 gives 1.0
        // and 0 gives 0.
        double r = rgb.red / 255.0;
        double g = rgb.green / 255.0;
        double b = rgb.blue / 255.0;

        r = (r <= 0.03928) ? (r / 12.92) : Math.pow((r + 0.055) / 1.055, 2.4);
        g = (g <= 0.03928) ? (g / 12.92) : Math.pow((g + 0.055) / 1.055, 2.4);
        b = (b <= 0.03928) ? (b / 12.92) : Math.pow((b + 0.055) / 1.055, 2.4);

        // The weights sum to 1, so luminance runs from 0 for black to 1 for white, with green
        // counting most.
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }
}
