/*
 * Collects a quote, its source or author, and one of three layout templates into fields that
 * outlive the dialog's widgets. The combo's index is mapped to the enum on each selection change
 * and again when OK is pressed. okPressed trims both texts and keeps the dialog open with an error
 * while the quote is empty. Before a successful OK, the getters return empty strings and the
 * blockquote template.
 */
package kr.co.galnetra.epub.solution.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class QuoteInsertDialog extends TitleAreaDialog {

	/**
	 * Declared in the same order as the combo items, at indexes 0, 1 and 2.
	 */
	public enum QuoteTemplate {
		BLOCKQUOTE_EPIGRAPH, ASIDE_QUOTE_BOX, INLINE_QUOTE
	}

	private Text quoteText;
	private Text authorText;
	private Combo templateCombo;

	/**
	 * Result copies, filled in okPressed, because the Text widgets are disposed once the dialog
	 * closes.
	 */
	private String quote = "";
	private String author = "";
	private QuoteTemplate template = QuoteTemplate.BLOCKQUOTE_EPIGRAPH;

	public QuoteInsertDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("명언(인용) 삽입");

		// 픽셀 최소 사이즈
		newShell.setMinimumSize(640, 420);
	}

	@Override
	protected boolean isResizable() {
		return false;
	}

	@Override
	public void create() {
		super.create();
		setTitle("명언(인용) 삽입");
		setMessage("삽입할 명언(인용문)과 출처/저자를 입력해주세요.");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Three columns: label, field and a filler. The two text fields span the last two columns,
		// so every row fills three cells.
		GridLayout gl = new GridLayout(3, false);
		gl.marginWidth = 10;
		gl.marginHeight = 10;
		gl.verticalSpacing = 8;
		gl.horizontalSpacing = 8;
		container.setLayout(gl);

		// 1) 템플릿 선택
		Label l1 = new Label(container, SWT.NONE);
		l1.setText("형식");
		l1.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		templateCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		templateCombo.setItems(new String[] { "blockquote (epigraph)", "aside (quote-box)", "inline (문장 내 인용)" });
		templateCombo.select(0);
		templateCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(container, SWT.NONE); // 그리드 맞추기용
		// Index 1 picks aside and index 2 picks inline. Anything else, including -1 for no
		// selection, falls back to blockquote.
		templateCombo.addListener(SWT.Selection, ev -> {
			int idx = templateCombo.getSelectionIndex();
			if (idx == 1) {
				template = QuoteTemplate.ASIDE_QUOTE_BOX;
			} else if (idx == 2) {
				template = QuoteTemplate.INLINE_QUOTE;
			} else {
				template = QuoteTemplate.BLOCKQUOTE_EPIGRAPH;
			}
		});

		// 2) 명언(인용문)
		Label l2 = new Label(container, SWT.NONE);
		l2.setText("명언");
		l2.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

		quoteText = new Text(container, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
		GridData gdQuote = new GridData(SWT.FILL, SWT.FILL, true, false);
		gdQuote.horizontalSpan = 2;
		gdQuote.heightHint = 140;
		gdQuote.widthHint = 480;
		quoteText.setLayoutData(gdQuote);

		// 3) 출처/저자
		Label l3 = new Label(container, SWT.NONE);
		l3.setText("출처/저자");
		l3.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		authorText = new Text(container, SWT.BORDER);
		GridData gdAuthor = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gdAuthor.horizontalSpan = 2;
		authorText.setLayoutData(gdAuthor);

		Dialog.applyDialogFont(container);
		return area;
	}

	@Override
	protected void okPressed() {
		quote = safe(quoteText.getText());
		author = safe(authorText.getText());

		// Checked after trimming, so a quote of only spaces or line breaks is rejected too. The
		// author may stay empty.
		if (quote.isEmpty()) {
			setErrorMessage("명언(인용문)을 입력해주세요.");
			return;
		}

		// 콤보 재확인
		int idx = templateCombo.getSelectionIndex();
		// Uses the same mapping as the selection listener, so the result doesn't depend on that
		// listener having fired.
		if (idx == 1) {
			template = QuoteTemplate.ASIDE_QUOTE_BOX;
		} else if (idx == 2) {
			template = QuoteTemplate.INLINE_QUOTE;
		} else {
			template = QuoteTemplate.BLOCKQUOTE_EPIGRAPH;
		}

		// Only reached with a non-empty quote, and this call is what closes the dialog with the OK
		// code.
		super.okPressed();
	}

	private String safe(String s) {
		// Null becomes empty, and any other value loses its leading and trailing whitespace.
		return s == null ? "" : s.trim();
	}

	public String getQuoteText() {
		return quote;
	}

	public String getAuthor() {
		return author;
	}

	public QuoteTemplate getTemplate() {
		return template;
	}
}
