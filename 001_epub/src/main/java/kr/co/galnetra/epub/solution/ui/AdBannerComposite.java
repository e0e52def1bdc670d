/*
 * 광고 배너 자리의 단순한 대역(stand-in): 광고 서비스는 이 저장소에 없으므로
 * 번들 안의 배너 이미지(resources/ad_banner_1280.jpg, 빈 그림)를 보여 주기만 한다.
 */
package kr.co.galnetra.epub.solution.ui;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.osgi.framework.FrameworkUtil;

public class AdBannerComposite extends Composite {

	public AdBannerComposite(Composite parent, String path) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		Label banner = new Label(this, SWT.NONE);
		try (InputStream in = FrameworkUtil.getBundle(getClass()).getEntry(path).openStream()) {
			Image image = new Image(getDisplay(), in);
			banner.setImage(image);
			addDisposeListener(e -> image.dispose());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
