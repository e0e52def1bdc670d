/*
 * Asks the user for a PDF with a file dialog and passes its path to PdfManager.printFontStats.
 * Cancelling the dialog returns without doing anything, and any exception from the stats call is
 * only printed.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.io.File;

import kr.co.galnetra.epub.managers.PdfManager;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class CheckPdfTextSizeHandler {
    
    /*
        Shell shell 파라미터는 E4 컨텍스트에서 자동으로 주입된다.
        즉, E4 컨텍스트 내부에서 현재 활성된 Shell 객체가 메소드의 파라미터로 전달.
    */
	@Execute
	public void execute(Shell parentShell, IEclipseContext parentContext) { 
		System.out.println("EPub ConvertPdfHandler");
		
		FileDialog dialog = new FileDialog(parentShell, SWT.OPEN);
		dialog.setFilterExtensions(new String[] { "*.pdf" });
		dialog.setText("PDF 파일 선택");

		String selectedPath = dialog.open();
		if (selectedPath == null) 
			return;
		
		File pdfFile = new File(selectedPath);
        try {
        	PdfManager pdfMgr = PdfManager.getInstance();
        	// This call runs synchronously in execute with no progress dialog, so the handler does
        	// not return until the stats are printed.
        	pdfMgr.printFontStats(pdfFile.toPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    
	}
	
	

}
