/*
 * Shows a Job in a progress dialog on the UI thread. It uses the workbench progress service when a
 * workbench is running, and a standalone jobs dialog otherwise or when the workbench throws
 * IllegalStateException.
 */
package kr.co.galnetra.epub.solution.dialogs;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.progress.ProgressMonitorJobsDialog;
import org.eclipse.ui.progress.IProgressService;

public class ProgressDialog {

	private ProgressDialog() {
		// NOOP
	}

	public static void showJobWithBestEffort(final Shell shell, final Job job) {
		job.setUser(true);
		job.setPriority(Job.LONG);

		final Display display = Display.getDefault();
		// Posted with asyncExec, so the method can be called from any thread and returns before
		// any dialog opens.
		display.asyncExec(() -> {
			try {
				// 워크벤치가 있으면 워크벤치 진행 다이얼로그
				if (PlatformUI.isWorkbenchRunning()) {
					final IProgressService ps =
							PlatformUI.getWorkbench().getProgressService();
					// The dialog is attached before the job is scheduled, so it is in place when
					// the job starts.
					ps.showInDialog(shell, job);
					job.schedule();
				} else {
					// standalone
					runInDialog(shell, job);
				}
			} catch (IllegalStateException e) {
				// 워크벤치 상태 예외 시 standalone 다이얼로그로 폴백
				runInDialog(shell, job);
			}
		});
	}

	private static void runInDialog(final Shell shell, final Job job) {
		final ProgressMonitorJobsDialog dlg = new ProgressMonitorJobsDialog(shell);
		dlg.setCancelable(true);
		try {
			// Forked and cancellable, so the runnable runs off the UI thread. It ties the job's
			// progress to the dialog's monitor, then joins so the dialog stays open until the job
			// ends.
			dlg.run(true, true, monitor -> {
				monitor.beginTask(job.getName(), 100);
				job.setProgressGroup(monitor, 100);
				job.schedule();
				job.join();
				monitor.done();
			});
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching the exception cleared.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			// NOOP
		}
	}
}
