/*
 * Opens a resizable modal dialog for creating publisher information. The dialog hosts a
 * PublisherTemplateEditorPage built by E4 dependency injection, and execute blocks in a local
 * event loop until the dialog closes. The window icon is loaded from a bundle resource and freed
 * by a dispose listener on the shell.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.io.IOException;
import java.net.URL;

import kr.co.galnetra.epub.solution.pages.PublisherTemplateEditorPage;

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

public class CreatePublisherXhtmlHandler {

	@Execute
	public void execute(Shell parentShell, IEclipseContext context) {
		Shell shell = new Shell(parentShell, 67696/*SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL*/);
		
		shell.setText("출판정보생성");
		shell.setLayout(new FillLayout());

		try {
    		Bundle bundle = Platform.getBundle("epubtest03"); // 반드시 번들 ID 사용!
    		URL url = FileLocator.find(bundle, new Path("icons/gomsbook_16.png"), null);
    		URL fileUrl = null;
    		try {
				fileUrl = FileLocator.toFileURL(url);
			} catch (IOException e) {
				e.printStackTrace();
			}
    		
    		// If the bundle, the icon or its file URL cannot be resolved, fileUrl is null and this
    		// throws a NullPointerException. The outer catch prints that exception, so the dialog
    		// still opens, just without an icon.
    		Image mainImage = new Image(Display.getDefault(), fileUrl.getPath());
    		
    		shell.setImage(mainImage);

    		// The icon must live as long as the shell, so it is freed only when the shell itself
    		// is disposed.
    		shell.addListener(SWT.Dispose, e->{
    			// 셸이 닫힐 때 이미지를 안전하게 Dispose
    			if (mainImage != null && !mainImage.isDisposed()) {
    				mainImage.dispose();
    			}
    		});
    		
		}catch (NullPointerException e) {
			System.out.println("e : "+e.toString());
		}

		// The child context keeps the Composite binding local to this dialog rather than setting
		// it in the caller's context.
		IEclipseContext childContext = context.createChild();

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new FillLayout());

		// Inject your page
		childContext.set(Composite.class, composite);
		// make injects from childContext, so the page receives the composite set just above as its
		// parent.
		PublisherTemplateEditorPage page = ContextInjectionFactory.make(PublisherTemplateEditorPage.class, childContext);
		shell.setSize(1400, 800);
		shell.open();

		Display display = parentShell.getDisplay();
		// execute does not return until the dialog's shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		
	}
}
