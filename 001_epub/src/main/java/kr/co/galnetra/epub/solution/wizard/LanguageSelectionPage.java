/*
 * Shows a read-only combo holding two localized language names and maps the chosen entry back to a
 * language code.
 */
package kr.co.galnetra.epub.solution.wizard;

import kr.co.galnetra.epub.solution.utils.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class LanguageSelectionPage extends AbstractBannerWizardPage {
	private Combo languageCombo;
	
    protected LanguageSelectionPage(String pageName) {
        super(pageName);
        setTitle("언어 선택");
        setDescription("설치에 사용할 언어를 선택하세요.");
    }
    
    @Override
    public void createPageContent(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite formComposite = new Composite(container, SWT.NONE);
        formComposite.setLayout(new GridLayout(2, false));
        formComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Label label = new Label(formComposite, SWT.NONE);
        label.setText(Messages.language_select);

        // READ_ONLY forbids typed text, so after select(0) the selection index stays one of the
        // two items.
        languageCombo = new Combo(formComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        languageCombo.setItems(new String[] {
            Messages.language_korean,
            Messages.language_english
        });
        languageCombo.select(0);
        setBannerImage(container, "resources/ad_banner_1280.jpg");  
    }
    
    /**
     * Index 1 gives "en"; index 0 and -1 (no selection) both give "ko", so the item order in
     * setItems must match this mapping. Call only after createPageContent has built the combo.
     */
    public String getSelectedLanguageCode() {
    	int idx = languageCombo.getSelectionIndex();
        if (idx == 1) {
            return "en";
        } else {
            return "ko";
        }
    }
}
