/*
 * A fixed-size, non-resizable JFace dialog whose whole area is an embedded browser showing an HTML
 * page from this plugin's bundle resources. If that page can't be located or loaded, it shows a
 * short inline message instead.
 */
package kr.co.galnetra.epub.solution.dialogs;

import java.net.URL;

import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class LottieLoadingDialog extends Dialog {
    public LottieLoadingDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new FillLayout());

        Browser browser = new Browser(container, SWT.NONE);

        try {
            String projectName = EpubBuildUtil.getProjectName();
            // FileLocator.toFileURL turns the bundle entry into a file: URL the browser can open.
            // If no bundle has that name, getBundle returns null and the resulting exception lands
            // in the catch.
            URL fileURL = FileLocator.toFileURL(Platform.getBundle(projectName).getEntry("/resources/html/bear_loading.html"));
            browser.setUrl(fileURL.toURI().toString());
        } catch (Exception e) {
            // Any failure ends here, not only a missing file, so the dialog still opens with a
            // text notice.
            browser.setText("<h3>로딩 애니메이션을 불러올 수 없습니다.</h3>");
        }

        return container;
    }

    @Override
    protected boolean isResizable() {
        return false;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(320, 320);
    }
}
