/*
 * Opens a modal, resizable 1400x800 dialog shell and fills it with an AuthorTemplateEditorPage
 * built by E4 dependency injection. The page receives a child context whose Composite is the
 * dialog's container, so it builds its widgets inside the dialog. execute then runs its own event
 * loop and returns only after the dialog shell is disposed.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.io.IOException;
import java.net.URL;

import kr.co.galnetra.epub.solution.pages.AuthorTemplateEditorPage;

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

public class CreateAuthorXhtmlHandler {
	
    /*
    Shell shell 파라미터는 E4 컨텍스트에서 자동으로 주입된다.
    즉, E4 컨텍스트 내부에서 현재 활성된 Shell 객체가 메소드의 파라미터로 전달.
*/
	@Execute
	public void execute(Shell parentShell, IEclipseContext parentContext) {
		
		Shell dialogShell = new Shell(parentShell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
	    dialogShell.setText("작가소개생성");
	    dialogShell.setLayout(new FillLayout());
	    
	    try {
	        Bundle bundle = Platform.getBundle("epubtest03"); //$NON-NLS-1$
	        URL url = FileLocator.find(bundle, new Path("icons/gomsbook_16.png"), null); //$NON-NLS-1$
	        URL fileUrl = null;
	        try {
	            fileUrl = FileLocator.toFileURL(url);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        // If the icon cannot be resolved, a NullPointerException from this block is caught
	        // below and only printed, so the dialog opens without an icon.
	        Image logoImage = new Image(Display.getDefault(), fileUrl.getPath());
	        dialogShell.setImage(logoImage);
	        
	        // The image is an OS resource, so it is disposed together with the shell.
	        dialogShell.addListener(SWT.Dispose, event -> {
	        	if (logoImage != null && !logoImage.isDisposed()) {
	        		logoImage.dispose();
	        	}
	        });
	        
	    } catch (NullPointerException e) {
	        System.out.println("e : " + e.toString()); //$NON-NLS-1$
	    }

	    IEclipseContext dialogContext = parentContext.createChild();

	    Composite container = new Composite(dialogShell, SWT.NONE); // 안에 실제 컨텐츠 Part를 담기 위한 Composite
	    container.setLayout(new FillLayout());
	    dialogContext.set(Composite.class, container); // Part가 이 Composite를 부모로 삼도록 설정

	    AuthorTemplateEditorPage page = ContextInjectionFactory.make(AuthorTemplateEditorPage.class, dialogContext);
	    
	    dialogShell.setSize(1400, 800);
	    dialogShell.open();

	    Display display = parentShell.getDisplay();
	    
	    // This nested event loop keeps the handler blocked until the dialog is closed, while still
	    // dispatching UI events.
	    while (!dialogShell.isDisposed()) {
	        if (!display.readAndDispatch()) {
	            display.sleep();
	        }
	    }
    
	}

}
