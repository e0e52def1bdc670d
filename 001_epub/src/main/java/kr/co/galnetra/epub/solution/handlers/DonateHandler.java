/*
 * Opens a modal 800 by 800 window that embeds an SWT Browser pointed at a donation page. If the
 * browser cannot be created, an error box appears on the parent shell and the new window is
 * disposed before it is ever opened.
 */
package kr.co.galnetra.epub.solution.handlers;

import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class DonateHandler {

	@Execute
	public void execute(Shell parentShell) {
		String 	projectName = EpubBuildUtil.getProjectName();
		Platform.getBundle(projectName);
		
		Shell shell = new Shell(parentShell, SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("Buy Coffee");
		shell.setLayout(new FillLayout());
		shell.setSize(800, 800);
		shell.setMinimumSize(800, 800);  
		
		try {
			// Creating a Browser throws SWTError when no browser engine is available, which the
			// catch below handles.
			Browser browser = new Browser(shell, SWT.NONE);
			String url = "https://pay.example/coffee";
			browser.setUrl(url);
		} catch (SWTError e) {
			// SWT 브라우저 초기화 실패
			MessageBox messageBox = new MessageBox(parentShell, SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("브라우저를 초기화할 수 없습니다.\n"+e.getMessage());
			messageBox.open();
			// The shell was never opened, so it is disposed here to release it before returning.
			shell.dispose();
			return;
		}
		
		shell.open();
	}
	
}
