/*
 * Runs the EPUBCheck command-line checker on one EPUB file in a separate Java process, inside a
 * cancellable Eclipse background job. The constructor names and configures the job. run builds the
 * classpath from the project path, streams the merged process output line by line into a buffer
 * and the progress subtask, and then waits for the process to exit. Unless the job is cancelled,
 * the collected text or an error message goes to the ResultConsumer on the SWT UI thread. The
 * returned status follows the exit code.
 */
package kr.co.galnetra.epub.solution.jobs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.widgets.Display;

public class EpubCheckJob extends Job {

	private final File epubFile;
	private final ResultConsumer consumer;

	public EpubCheckJob(File epubFile, ResultConsumer consumer) {
		super("EPUBCheck: " + epubFile.getName());
		this.epubFile = epubFile;
		this.consumer = consumer;

		// A user job is shown to the user with its progress, and LONG priority places it behind
		// shorter jobs.
		setUser(true);
		setPriority(Job.LONG);

		addJobChangeListener(new JobChangeAdapter() {
			@Override public void scheduled(IJobChangeEvent event) {
				Display.getDefault().asyncExec(() -> {
				});
			}
			@Override public void done(IJobChangeEvent event) {
				Display.getDefault().asyncExec(() -> {
				});
			}
		});
	}

	@Override
	protected IStatus run(IProgressMonitor parent) {
		// The total work is unknown, so the monitor only shows activity, not a percentage.
		SubMonitor sm = SubMonitor.convert(parent, "EPUB 검사 중… " + epubFile.getName(), IProgressMonitor.UNKNOWN);

		String epubcheckDir = EpubBuildUtil.getProjectPath() + "/epubcheck-5.2.1";
		// The classpath is epubcheck.jar plus every jar under lib through the '*' wildcard, joined
		// with the platform path separator.
		String classpath = String.join(File.pathSeparator, epubcheckDir + "/epubcheck.jar", epubcheckDir + "/lib/*");
		// The checker runs under whatever 'java' is on PATH. The encoding flags make the child
		// write UTF-8, which matches the decoder used below.
		ProcessBuilder pb = new ProcessBuilder("java", "-Dfile.encoding=UTF-8", "-Dstdout.encoding=UTF-8", "-Dstderr.encoding=UTF-8", "-cp", classpath, "com.adobe.epubcheck.tool.Checker", epubFile.getAbsolutePath());
		
		pb.directory(new File(epubcheckDir));
		// Merging stderr into stdout lets one reader drain all output, so the child cannot stall
		// on an unread error pipe.
		pb.redirectErrorStream(true);
		StringBuilder out = new StringBuilder();

		try {
			Process p = pb.start();
			Charset cs = StandardCharsets.UTF_8;
			try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), cs))) {
				String line; int i = 0;
				while ((line = br.readLine()) != null) {
					out.append(line).append('\n');
					// The subtask shows at most the first 120 characters of each line.
					final String tail = line.length() > 120 ? line.substring(0, 120) : line;
					sm.subTask(tail);
					if (++i % 20 == 0) sm.worked(1);
					// Cancellation is checked on every line; on cancel the child is destroyed and
					// no output reaches the consumer.
					if (sm.isCanceled()) { p.destroy(); return Status.CANCEL_STATUS; }
				}
			}

			// Reaching end of output does not mean the process has ended, so this polls every 100
			// ms. On cancel it asks the process to stop, waits 300 ms, then force-kills it.
			while (p.isAlive()) {
				if (sm.isCanceled()) {
					p.destroy();
					try { Thread.sleep(300); } catch (InterruptedException ignored) {}
					if (p.isAlive()) p.destroyForcibly();
					return Status.CANCEL_STATUS;
				}
				try { Thread.sleep(100); } catch (InterruptedException ignored) {}
			}
			// exitValue cannot throw here because the loop above only ends once the process is
			// dead.
			int code = p.exitValue();

			// 결과를 공통 출력으로 전달
			Display.getDefault().asyncExec(() -> {
				// This runs later on the UI thread, after out is no longer written; a null
				// consumer just skips delivery.
				if (consumer != null) consumer.accept(epubFile.getName(), out.toString());
			});

			// A zero exit gives OK; any other code becomes an ERROR status that carries the code
			// in its message.
			if (code == 0) {
				return Status.OK_STATUS;
			} else {
				return new Status(IStatus.ERROR, "kr.co.galnetra.epub.e4", "EPUBCheck failed (exit=" + code + ")");
			}

		} catch (Exception e) {
			// An exception can have a null message, so toString() is used instead; the consumer
			// gets it under the label "오류".
			final String msg = e.getMessage() == null ? e.toString() : e.getMessage();
			Display.getDefault().asyncExec(() -> { if (consumer != null) consumer.accept("오류", msg); });
			return new Status(IStatus.ERROR, "kr.co.galnetra.epub.e4", msg, e);
		} finally {
			sm.done();
		}
	}

	private static String trimForSubtask(String s) {
		if (s == null) return "";
		s = s.trim();
		return s.length() > 120 ? s.substring(0, 120) : s;
	}

	/**
	 * Receives a label (the file name, or the error label) and the full text; this job calls it
	 * only on the UI thread.
	 */
	@FunctionalInterface
	public interface ResultConsumer { void accept(String fileName, String output); }
}
