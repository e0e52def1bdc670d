/*
 * Serves as a category page in a JFace preference dialog: its content is a one-column composite
 * with a single label pointing the user to the sub-pages on the left, and it stores no
 * preferences.
 */
package kr.co.galnetra.epub.solution.preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class GomsBookCategoryPage extends PreferencePage {
	public GomsBookCategoryPage() {}

	@Override
	protected Control createContents(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
        Label l = new Label(comp, SWT.NONE);
        l.setText("좌측 하위 메뉴를 선택하세요.");
        l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The layout is set after the label is created; the label's GridData still applies when
        // the composite is laid out.
        comp.setLayout(new GridLayout(1, false));
		return comp;
	}
}
