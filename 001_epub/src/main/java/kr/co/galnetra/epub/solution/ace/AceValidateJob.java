/*
 * Eclipse background Job that runs ace off the UI thread with a fixed 600-second timeout. It
 * prints the result on the display thread and returns OK even for a nonzero ace exit. Any
 * exception, a timeout included, becomes an ERROR status carrying that exception.
 */
package kr.co.galnetra.epub.solution.ace;

import java.nio.file.Path;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

// 비동기 실행 (UI)
public class AceValidateJob extends Job {
	private final Path epub;
	private final Path outDir;

	public AceValidateJob(Path epub, Path outDir) {
		super("DAISY ACE validation");
		this.epub = epub; this.outDir = outDir;
	}
	@Override protected IStatus run(IProgressMonitor monitor) {
		// UNKNOWN total work, since ace reports no progress.
		monitor.beginTask("Running ACE...", IProgressMonitor.UNKNOWN);
		try {
			var r = AceRunnerWithReport.runAceToOutDir(epub, outDir, 600); // 10분
			Display.getDefault().asyncExec(() -> {
				System.out.println("ACE Done. exit=" + r.exitCode + ", report=" + r.reportJson);
			});
			return Status.OK_STATUS;
		} catch (Exception e) {
			Display.getDefault().asyncExec(e::printStackTrace);
			return new Status(IStatus.ERROR, "your.bundle.id", e.getMessage(), e);
		} finally { monitor.done(); }
	}
}
