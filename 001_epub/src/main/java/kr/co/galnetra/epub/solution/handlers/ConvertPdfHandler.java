/*
 * Lets the user pick a PDF and converts it into the current EPUB project's OEBPS Text and Images
 * folders through PdfManager.convert. execute builds the three File objects and hands them to
 * convertWithProgressDialog, which runs the conversion in a worker thread behind a cancelable
 * progress dialog. Failures inside the worker are wrapped and rethrown so that the dialog's run
 * call surfaces them, and the method then shows an error dialog.
 */
package kr.co.galnetra.epub.solution.handlers;

import jakarta.inject.Inject;

import java.io.File;

import kr.co.galnetra.epub.managers.PdfManager;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class ConvertPdfHandler {
		
	@Inject EPartService partService;
	@Inject UISynchronize ui;
	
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
		
		String textPath = EpubBuildUtil.getProjectOEBPSSubFolder("Text");
		String imagePath = EpubBuildUtil.getProjectOEBPSSubFolder("Images");
		
        File pdfFile = new File(selectedPath);
        File targetTextDir = new File(textPath);
        File targetImagesDir = new File(imagePath);

        try {
        	convertWithProgressDialog(pdfFile, targetTextDir, targetImagesDir, partService);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Uses the default display's active shell as the dialog parent. Errors end in an error dialog,
	 * while an interruption only restores the thread's interrupt flag.
	 */
	public void convertWithProgressDialog(File pdfFile, File targetTextDir, File targetImagesDir, EPartService partService) {
	    Shell shell = Display.getDefault().getActiveShell();

	    try {
	        ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);

	        dialog.run(true, true, monitor -> {
	            monitor.beginTask("PDF 변환 중...", IProgressMonitor.UNKNOWN);

	            // Cancel is checked only once, before conversion starts; pressing cancel while
	            // convert is running does not stop it.
	            try {
	                // [1] 사용자 취소 체크
	                if (monitor.isCanceled()) return;

	                // [2] 핵심 작업: PDF 변환
	                PdfManager pdfMgr = PdfManager.getInstance();
	                pdfMgr.convert(pdfFile, targetTextDir, targetImagesDir);
	                ui.asyncExec(() -> {
	                });

	                // [3] 작업 1단계 완료
	                monitor.worked(1);

	            } catch (Exception ex) {
	                // Wrapping in RuntimeException lets a checked exception leave the lambda; run
	                // reports it as an InvocationTargetException, which the generic catch below
	                // handles.
	                throw new RuntimeException(ex);  // 예외는 호출자에게 전달
	            } finally {
	                monitor.done(); // ProgressDialog 종료
	            }
	        });

	    } catch (InterruptedException e) {
	        // Restores the interrupt flag so callers can still see the interruption.
	        Thread.currentThread().interrupt();
	    } catch (Exception e) {
	        e.printStackTrace();
	        MessageDialog.openError(shell, "PDF 변환 실패", "PDF 변환 중 오류가 발생했습니다.");
	    }
	}



	
}
