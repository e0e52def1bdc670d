/*
 * Opens a modal dialog titled 환경설정 containing an EpubQuotePreferencePage created through
 * dependency injection. The icon is loaded from icons/preferences.png in the epubtest03 bundle,
 * and a failure there only means the dialog has no icon. The dialog's Composite is placed in a
 * child of the caller's Eclipse context so the page is injected with it and the parent context is
 * left as it was. The handler runs its own event loop and returns only after the dialog shell is
 * disposed.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.io.IOException;
import java.net.URL;

import kr.co.galnetra.epub.solution.preferences.EpubQuotePreferencePage;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

public class OpenEpubQuotePreferenceHandler {
    /**
     * Refers to the icon from the most recent run; each call overwrites it with a new Image.
     */
    Image preferenceImage;
    @Execute
    public void execute(Shell parentShell, IEclipseContext parentContext) {
        Shell dialogShell = new Shell(parentShell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        dialogShell.setText("환경설정");
        dialogShell.setLayout(new FillLayout());

        try {
            Bundle bundle = Platform.getBundle("epubtest03");
            URL url = FileLocator.find(bundle, new Path("icons/preferences.png"), null);
            URL fileUrl = null;
            try {
                // toFileURL turns the bundle resource into a file URL, which the path-based Image
                // constructor below needs.
                fileUrl = FileLocator.toFileURL(url);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Any null from the bundle lookup or the conversion causes a NullPointerException
            // here; it is caught below and the dialog continues without an icon.
            preferenceImage = new Image(Display.getDefault(), fileUrl.getPath());
            dialogShell.setImage(preferenceImage);
        } catch (NullPointerException e) {
            System.out.println("e : "+e.toString());
        }

        // 자식 EclipseContext 생성 (격리된 DI 환경)
        IEclipseContext dialogContext = parentContext.createChild();

        // 다이얼로그용 Composite을 컨텍스트에 등록
        Composite container = new Composite(dialogShell, SWT.NONE);
        container.setLayout(new FillLayout());
        // Only the child context holds this Composite, so the page is injected with the dialog's
        // container rather than any Composite from the parent context.
        dialogContext.set(Composite.class, container);

        // PreferencePage 생성 (컨텍스트 주입)
        EpubQuotePreferencePage page = ContextInjectionFactory.make(EpubQuotePreferencePage.class, dialogContext);

        dialogShell.setSize(800, 600);
        dialogShell.open();

        // 메시지 루프
        Display display = parentShell.getDisplay();
        // Keeps dispatching UI events until the dialog shell is disposed, so the handler returns
        // only after the dialog has closed.
        while (!dialogShell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
