/*
 * Gives wizard pages a shared frame. createControl builds a one-column container holding a
 * three-column content area, lets the subclass fill that area, and then registers the container as
 * the page control. setBannerImage adds a banner spanning three columns to whichever composite it
 * is given.
 */
package kr.co.galnetra.epub.solution.wizard;

import kr.co.galnetra.epub.solution.ui.AdBannerComposite;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractBannerWizardPage extends WizardPage {
	protected Composite contentComposite;
	
	protected AbstractBannerWizardPage(String pageName) {
		super(pageName);
	}

	@Override
	public void createControl(Composite parent) {
		// 1. 전체 컨테이너 생성 (배경 역할)
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));

		// 2. 메인 콘텐츠 영역
		contentComposite = new Composite(container, SWT.NONE);
		contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		contentComposite.setLayout(new GridLayout(3, false));
		
		// 3. 페이지별 고유 콘텐츠 생성
		createPageContent(contentComposite);

		// The outer container, not contentComposite, becomes the page control, so everything
		// createPageContent adds is shown through it.
		setControl(container);
	}
	
	protected void setBannerImage(Composite container, String path) {
		// 4. 광고 배너 영역
		AdBannerComposite adBanner = new AdBannerComposite(container, path);

		GridData adGD = new GridData(SWT.CENTER, SWT.END, true, true);
		adGD.horizontalSpan = 3;
		adBanner.setLayoutData(adGD);
	}

	// 자식 클래스에서 이 메소드를 구현하여 페이지 내용을 채웁니다.
	protected abstract void createPageContent(Composite parent);
}
