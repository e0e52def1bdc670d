/*
 * Copies the bundle's resources/install_files directory tree into the install path as a
 * progress-monitored task. run creates the target, resolves the bundle entry to a local file URL,
 * then walks the source tree and recreates each directory and file under the same relative path,
 * replacing existing files. Setup I/O failures leave as InvocationTargetException, while copy
 * failures inside the walk leave as RuntimeException. unzip separately extracts an archive,
 * rejecting entries that resolve outside the target.
 */
package kr.co.galnetra.epub.solution.wizard;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.osgi.framework.FrameworkUtil;

public class InstallOperation implements IRunnableWithProgress {
	private String installPath;

	public InstallOperation(String installPath) {
		this.installPath = installPath;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// -1 is IProgressMonitor.UNKNOWN, so the monitor shows indeterminate progress.
		monitor.beginTask("파일 설치 중...", -1);

		try {
			Path target = Paths.get(installPath);
			Files.createDirectories(target); // 없는 경우만 생성됨

			URL sourceUrl = FrameworkUtil.getBundle(getClass()).getEntry("resources/install_files");
			// The finally block still runs on this early return, so the monitor is always closed.
			if (sourceUrl == null) return; // 번들에 추가 설치 파일이 없으면 복사할 것이 없다
			Path sourceDir = Paths.get(new File(FileLocator.toFileURL(sourceUrl).getPath()).getAbsolutePath());

			// The walk visits sourceDir first, which maps to target itself, and visits parents
			// before children, so each directory exists before files land in it; e.g.
			// source/a/b.txt becomes target/a/b.txt.
			Files.walk(sourceDir).forEach(source -> {
				try {
					Path dest = target.resolve(sourceDir.relativize(source));
					if (Files.isDirectory(source)) {
						Files.createDirectories(dest);
					} else {
						Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
					}
				} catch (IOException e) {
					// The lambda cannot throw the checked IOException, so it is wrapped; it
					// bypasses the catch below but still triggers monitor.done().
					throw new RuntimeException("파일 복사 실패: " + e.getMessage(), e);
				}
			});

		} catch (IOException e1) {
			throw new InvocationTargetException(e1, e1.getMessage());
		} finally {
			monitor.done();
		}
	}

	private void log(String message) {
		try {
			Path logFile = Paths.get(installPath, "install.log");
			Files.writeString(logFile, message + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void unzip(Path zipFilePath, Path targetDir) throws IOException {

		try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFilePath))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				Path outPath = targetDir.resolve(entry.getName()).normalize();
				// normalize collapses "..", so an entry "../x" under /t becomes /x, fails this
				// check and aborts the whole extraction.
				if (!outPath.startsWith(targetDir.normalize())) {
					throw new IOException("잘못된 압축 항목: " + entry.getName());
				}

				if (entry.isDirectory()) {
					Files.createDirectories(outPath);
				} else {
					Files.createDirectories(outPath.getParent());
					// ZipInputStream signals end of stream at the entry boundary, so only this
					// entry's bytes are copied.
					Files.copy(zis, outPath, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private void logInstall(Path file) {
		try {
			Path logFile = Paths.get(installPath, "install.log");
			String type = Files.isDirectory(file) ? "DIR:" : "FILE:";
			Files.writeString(logFile, type + file.toString() + "\n", StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
