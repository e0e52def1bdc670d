/*
 * Shows one EPUB check error in a resizable dialog. The title area shows the file path, level,
 * code, row and column, and a read-only wrapping text area below holds the message. configureShell
 * creates the two colors before the contents are built, so the button bar and
 * applyTitleAreaBackground, which runs after super.create(), can use them. The only button closes
 * the dialog.
 */
package kr.co.galnetra.epub.solution.dialogs;

import kr.co.galnetra.epub.solution.ui.EpubErrorItem;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class EpubCheckErrorDialog extends TitleAreaDialog {

	private EpubErrorItem epubErrorItem;
	/**
	 * Light blue shared by the title area and the button bar. It is disposed by the listener added
	 * in applyTitleAreaBackground.
	 */
	private Color backgroundColor;
	private Color whiteColor;

	public EpubCheckErrorDialog(Shell parentShell, EpubErrorItem epubErrorItem) {
		super(parentShell);
		this.epubErrorItem = epubErrorItem;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("EPUB Check Error");
		shell.setSize(800, 600);
		shell.setMinimumSize(800, 600);
		// JFace calls configureShell before it builds the contents, so both colors already exist
		// when the dialog area and button bar are created.
		backgroundColor = new Color(shell.getDisplay(), 220, 235, 250); // 연한 파란색
		whiteColor = new Color(shell.getDisplay(), 255, 255, 255);
	}

	@Override
	public void create() {
		super.create();
		setTitle("EPUB Check Error");
		
		// 파일전체경로, 레벨, 에러코드, ROW, COLUMN
		String headerTxt = epubErrorItem.getFileFullPath() + "\n" + "LEVEL : " + epubErrorItem.getLevel() + ", CODE : "
				+ epubErrorItem.getCode() + ", ROW : " + epubErrorItem.getLine() + ", COLUMN : "
				+ epubErrorItem.getColumn();
		
		setMessage(headerTxt);
		// 타이틀 영역 배경색 적용
		applyTitleAreaBackground();
	}
	
	@Override
	protected int getShellStyle() {
		return super.getShellStyle() | SWT.RESIZE;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new FillLayout(SWT.HORIZONTAL));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		// SashForm으로 전체 레이아웃 나누기
		SashForm sashForm = new SashForm(container, SWT.VERTICAL);

		// 에러 상세 설명
		StyledText errorDesc = new StyledText(sashForm, SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY);
		errorDesc.setMargins(10, 10, 10, 10);
		errorDesc.setBackground(whiteColor);

		// A read-only StyledText lets a long message be scrolled and selected.
		errorDesc.setText(epubErrorItem.getMessage());

		// SashForm 가중치 설정
		sashForm.setWeights(new int[] { 1 });

		return area;
	}

	/**
	 * Colors the composite that holds the dialog area and its direct children, not deeper
	 * descendants. It must run after super.create(), because getDialogArea() is null until the
	 * contents are built.
	 */
	private void applyTitleAreaBackground() {
		// Localized method - no global operations
		Composite titleArea = (Composite) getDialogArea().getParent();
		titleArea.setBackground(backgroundColor);

		// Only apply to immediate titleArea children
		for (Control child : titleArea.getChildren()) {
			child.setBackground(backgroundColor);
		}

		// Dispose color when dialog closes
		titleArea.addDisposeListener(e -> {
			if (!backgroundColor.isDisposed()) {
				backgroundColor.dispose();
			}
		});
	}

	@Override
	protected Point getInitialSize() {
		// Returns the same 800x600 as configureShell, so the size given there is kept when the
		// dialog opens.
		return new Point(800, 600);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		parent.setBackground(backgroundColor);
		// Dialog's default buttonPressed handles only OK and Cancel, so this listener calls
		// close() itself for CLOSE_ID.
		Button closeButton = createButton(parent, IDialogConstants.CLOSE_ID, "닫기", false);
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				close();
			}
		});
	}
}
