/*
 * Asks for a multi-line info text and one of five palette colors, each shown as a painted swatch
 * next to a radio button. Radio selections and swatch clicks both update selectedColorName, which
 * starts as Orange. okPressed trims and checks the text, then disposes the swatch colors held in
 * colorPool and closes the dialog. Callers read the text and the color name through the getters.
 */
package kr.co.galnetra.epub.solution.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class InfoInsertDialog extends TitleAreaDialog {

    private Text descText;

    // 결과
    private String description = "";
    /**
     * Holds a name from COLORS. It decides the initial radio selection and changes with every
     * radio or swatch pick.
     */
    private String selectedColorName = "Orange"; // 기본값(참고용)

    // 리소스 해제용
    private List<Color> colorPool = new ArrayList<>();

    // 팔레트 정의 (이름, HEX)
    private static final String[][] COLORS = new String[][] {
        { "Orange",     "#FFA500" },
        { "Sunset",     "#FF4500" },
        { "Gold",       "#FFD700" },
        { "LimeGreen",  "#32CD32" },
        { "RoyalBlue",  "#4169E1" }
    };

    public InfoInsertDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("정보내용 삽입");
        newShell.setMinimumSize(640, 420);
    }

    @Override
    protected boolean isResizable() {
        return false;
    }

    @Override
    public void create() {
        super.create();
        setTitle("정보내용 삽입");
        setMessage("정보내용을 입력해주세요.");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);

        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH
                | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
        GridLayout gl = new GridLayout(3, false);
        gl.marginWidth = 10;
        gl.marginHeight = 10;
        gl.verticalSpacing = 8;
        gl.horizontalSpacing = 8;
        container.setLayout(gl);

        // 설명
        Label l3 = new Label(container, SWT.NONE);
        l3.setText("정보글");
        l3.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        // MULTI with WRAP and V_SCROLL lets long text wrap and scroll within the 120-pixel height
        // hint.
        descText = new Text(container, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        GridData gdDesc = new GridData(SWT.FILL, SWT.FILL, true, false);
        gdDesc.horizontalSpan = 2;
        gdDesc.heightHint = 120;   // 다중라인 보이기
        gdDesc.widthHint = 480;
        descText.setLayoutData(gdDesc);

        // 색상 팔레트
		Label l4 = new Label(container, SWT.NONE);
		l4.setText("색상");
		// Top alignment keeps the label beside the first row when the palette wraps.
		l4.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

		// 스와치+라디오를 한 줄 흐름으로 배치 (좌→우로 가로 나열)
		Composite colorGroup = new Composite(container, SWT.NONE);
		GridData gdColor = new GridData(SWT.FILL, SWT.TOP, true, false);
		gdColor.horizontalSpan = 2;
		colorGroup.setLayoutData(gdColor);

		RowLayout rl = new RowLayout(SWT.HORIZONTAL);
		// With wrap on, items move to a new row when the width runs out; center lines up the small
		// swatches with the taller radio buttons.
		rl.wrap = true; // 공간 부족하면 다음 줄로 자동 줄바꿈
		rl.spacing = 18; // 색상 항목 간 간격
		rl.marginBottom = 4;
		rl.marginTop = 4;
		rl.center = true; // 세로 가운데 정렬
		colorGroup.setLayout(rl);

		// 아이템 생성
		for (String[] color : COLORS) {
			// Each entry is a name and a #RRGGBB string; the name becomes both the swatch tooltip
			// and the radio text.
			String label = color[0], hex = color[1];

			// 색 스와치
			Canvas swatch = new Canvas(colorGroup, SWT.DOUBLE_BUFFERED);
			swatch.setLayoutData(new RowData(14, 14)); // 스와치 크기
			swatch.setToolTipText(label);
			// Each Color is an operating system resource, so it is kept in colorPool to be
			// disposed in okPressed.
			Color colorObj = hexToColor(swatch.getDisplay(), hex);
			colorPool.add(colorObj);

			swatch.addPaintListener(e -> {
				e.gc.setBackground(colorObj);
				// Fills 14×14 pixels, then outlines them with a 13-wide rectangle. drawRectangle
				// covers width+1 pixels, so the border falls on pixels 0 to 13.
				e.gc.fillRectangle(0, 0, 14, 14);
				e.gc.setForeground(swatch.getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
				e.gc.drawRectangle(0, 0, 13, 13);
			});

			// 라디오 버튼
			Button rb = new Button(colorGroup, SWT.RADIO);
			rb.setText(label);
			rb.setData("hex", hex);
			// 기본 선택 반영
			if (label.equalsIgnoreCase(selectedColorName)) {
				rb.setSelection(true);
			}

			rb.addListener(SWT.Selection, ev -> {
				// SWT sends Selection both to the radio being turned off and to the one turned on,
				// so only the selected radio stores its name.
				if (rb.getSelection()) {
					selectedColorName = rb.getText();
				}
			});

			// 스와치 클릭 시 해당 라디오 선택
			swatch.addListener(SWT.MouseDown, ev -> {
				// setSelection called from code sends no Selection event. So the swatch sets every
				// radio in the group itself and stores the name directly.
				for (Control c : colorGroup.getChildren()) {
					if (c instanceof Button) {
						((Button) c).setSelection(c == rb);
					}
				}
				selectedColorName = label;
			});
		}

        Dialog.applyDialogFont(container);
        return area;
    }

    private Color hexToColor(Display d, String hex) {
        // Accepts an optional leading # and expands the 3-digit form, so #FA0 becomes FFAA00. Each
        // pair is parsed in base 16, so #4169E1 gives 65, 105 and 225.
        String h = hex.startsWith("#") ? hex.substring(1) : hex;
        if (h.length() == 3) {
            h = "" + h.charAt(0) + h.charAt(0)
                    + h.charAt(1) + h.charAt(1)
                    + h.charAt(2) + h.charAt(2);
        }
        int r = Integer.parseInt(h.substring(0,2), 16);
        int g = Integer.parseInt(h.substring(2,4), 16);
        int b = Integer.parseInt(h.substring(4,6), 16);
        return new Color(d, r, g, b);
    }

    @Override
    protected void okPressed() {
        description = safe(descText.getText());

        // Empty or blank text shows an error and keeps the dialog open without releasing the
        // colors, since the swatches are still being painted.
        if (description.isEmpty()) {
            setErrorMessage("내용을 입력해주세요.");
            return;
        }

        // Color 리소스 해제
        for (Color c : colorPool) {
            c.dispose();
        }
        // Clearing the list after disposal keeps a later pass over it from disposing the same
        // colors again.
        colorPool.clear();

        super.okPressed();
    }

    private String safe(String s) {
        return s == null ? "" : s.trim();
    }

    // Getters
    public String getDescription() {
        return description;
    }

    /**
     * Returns the palette name, not the hex value stored on the radio buttons.
     */
    public String getSelectedColorName() {
        return selectedColorName;
    }
}
