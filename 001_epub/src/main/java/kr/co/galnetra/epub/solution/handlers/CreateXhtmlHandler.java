/*
 * Opens a resizable modal dialog of 1200 by 800 for XHTML generation. It hosts a
 * TemplateEditorPage created through E4 injection into a child context and keeps a local event
 * loop running until the dialog is disposed. The window icon is loaded from a bundle resource.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.io.IOException;
import java.net.URL;

import kr.co.galnetra.epub.solution.pages.TemplateEditorPage;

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

public class CreateXhtmlHandler {
	@Execute
	public void execute(Shell parentShell, IEclipseContext context) {
		Shell shell = new Shell(parentShell, 67696/*SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL*/);
		
		shell.setText("XHTML생성");
		shell.setLayout(new FillLayout());
		
		
		// The image is declared outside the try so the disposal after opening can reach it. It
		// stays null when the icon could not be loaded.
		Image preferenceImage = null;
		try {
    		Bundle bundle = Platform.getBundle("epubtest03"); // 반드시 번들 ID 사용!
    		URL url = FileLocator.find(bundle, new Path("icons/preferences.png"), null);
    		URL fileUrl = null;
    		try {
				fileUrl = FileLocator.toFileURL(url);
			} catch (IOException e) {
				e.printStackTrace();
			}
    		
    		// A null fileUrl, from a missing bundle, a missing icon or a failed conversion, makes
    		// this throw NullPointerException. The catch below logs it and the dialog opens
    		// without an icon.
    		preferenceImage = new Image(Display.getDefault(), fileUrl.getPath());
    		
    		shell.setImage(preferenceImage);
		}catch (NullPointerException e) {
			System.out.println("e : "+e.toString());
		}

		IEclipseContext childContext = context.createChild();

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new FillLayout());

		// Inject your page
		childContext.set(Composite.class, composite);
		// The page takes its parent composite from childContext, where it was set just above.
		TemplateEditorPage page = ContextInjectionFactory.make(TemplateEditorPage.class, childContext);
		shell.setSize(1200, 800);
		shell.open();

		// This runs once, right after open and before the event loop. The null check covers a
		// failed icon load.
		if (preferenceImage != null && !preferenceImage.isDisposed()) {
			preferenceImage.dispose();
		}
		
		
		Display display = parentShell.getDisplay();
		// execute returns only after the shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		
	}
}
