/*
 * SWT and JFace helpers for information and error dialogs. The MessageBox methods block on the
 * calling thread, which must be the UI thread. The MessageDialog methods queue the dialog with
 * asyncExec and return at once.
 */
package kr.co.galnetra.epub.solution.utils;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class EpubDialogUtil {
	/**
	 * Path of a ".ges-device-id" file in the user's home directory, visible within this package.
	 */
	static final String UUID_FILE = System.getProperty("user.home") + "/.ges-device-id";

	public static void showMessageBox(Shell shell, String message) {
		MessageBox infoBox = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
		infoBox.setMessage(message);
		infoBox.open();
	}

	public static void showMessageBoxAndCallback(Shell shell, String message, MessageCallback messageCallback) {
		MessageBox infoBox = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
		infoBox.setMessage(message);

		int response = infoBox.open();

		// messageCallback runs synchronously on the UI thread after the box closes, and only when
		// the result is SWT.OK.
		if (response == SWT.OK) {
			// 사용자가 확인 버튼 클릭 → 여기에서 실제 작업 수행
			System.out.println("OK 클릭됨. 작업 수행 시작.");
			messageCallback.callback();
		}
		else {
			System.out.println("작업이 취소되었습니다.");
		}
	}

	public static interface MessageCallback {
		public void callback();
	}

	public static void showMessageDailog(String title, String msg) {
		Display.getDefault().asyncExec(() -> {
			// The active shell is looked up when the queued runnable runs, not when the method is
			// called.
			Shell shell = Display.getDefault().getActiveShell();
			MessageDialog.openInformation(shell, title, msg);
		});
	}

	public static void showErrorMessageDailog(String title, String msg) {
		Display.getDefault().asyncExec(() -> {
			Shell shell = Display.getDefault().getActiveShell();
			MessageDialog.openError(shell, title, msg);
		});
	}
}
