/*
 * Runs the Ace command-line checker on one EPUB as an Eclipse background job and passes the
 * outcome to a callback. run creates an output folder beside the EPUB, looks for the ace script
 * and a folder holding node.exe, starts the process and waits up to ten minutes while a side
 * thread drains its output. A zero exit with a report.html found gives OK; another finished exit
 * gives WARNING with the captured output; a missing tool, timeout or exception gives ERROR.
 */
package kr.co.galnetra.epub.solution.ace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class AceCheckJob extends Job {

	private final File epubFile;
	/**
	 * Receives the EPUB file name and the report.html file or null; it may itself be null, in
	 * which case fire does nothing, and it is called on the job's thread.
	 */
	private final BiConsumer<String, File> callback;

	public AceCheckJob(File epubFile, BiConsumer<String, File> callback) {
		super("ACE 접근성 검증");
		this.epubFile = epubFile;
		this.callback = callback;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("ACE 접근성 검증 중...", IProgressMonitor.UNKNOWN);
		try {
			Objects.requireNonNull(epubFile, "epubFile");
			if (!epubFile.exists()) {
				throw new FileNotFoundException("EPUB not found: " + epubFile.getAbsolutePath());
			}

			// 1) OutDir 준비: EPUB 옆에 _ace_report/<epub파일명(확장자 제거)>
			Path outDir = buildOutDir(epubFile);
			Files.createDirectories(outDir);

			// 2) ACE CMD 경로(절대경로) 확보
			String aceCmd = resolveAceCommand();
			if (aceCmd == null) {
				fire(epubFile.getName(), null);
				return new Status(IStatus.ERROR, pluginId(),
					"ACE 실행 파일(ace.cmd)을 찾을 수 없습니다.\n" +
					"npm i -g @daisy/ace 설치 후,\n" +
					"%USERPROFILE%\\AppData\\Roaming\\npm\\ace.cmd 존재 여부를 확인하세요.");
			}

			// 3) ACE 실행 : .cmd/.bat 이면 cmd /c 로 래핑
			List<String> cmd = new ArrayList<>();
			// Windows cannot start .cmd or .bat scripts directly as processes, so they are
			// launched through cmd /c.
			if (aceCmd.toLowerCase().endsWith(".cmd") || aceCmd.toLowerCase().endsWith(".bat")) {
				cmd.add("cmd");
				cmd.add("/c");
			}
			cmd.add(aceCmd);
			cmd.add(epubFile.getAbsolutePath());
			cmd.add("--outdir");
			cmd.add(outDir.toAbsolutePath().toString());
			cmd.add("--force");

			ProcessBuilder pb = new ProcessBuilder(cmd);
			pb.directory(outDir.toFile());
			// Merging stderr into stdout means one reader thread drains everything the process
			// writes.
			pb.redirectErrorStream(true);

			// node.exe PATH 주입 (윈도우)
			String nodeDir = resolveNodeDir();
			if (nodeDir != null)
				injectPath(pb, nodeDir);

			Process process = pb.start();
			final StringBuilder out = new StringBuilder();
			// Reading on a separate thread keeps the pipe from filling while waitFor blocks; a
			// full pipe could stall ace until the ten-minute limit.
			Thread reader = new Thread(() -> {
				try {
					out.append(readAll(process, StandardCharsets.UTF_8));
				} catch (Exception ignored) {
				}
			});
			reader.setDaemon(true);
			reader.start();

			boolean finished = process.waitFor(10, TimeUnit.MINUTES);
			if (!finished) {
				process.destroyForcibly();
				fire(epubFile.getName(), null);
				return new Status(IStatus.ERROR, pluginId(),
					"ACE 실행 시간 초과(10분)\nReportDir: " + outDir);
			}

			// Joining after exit makes all output visible here, since the reader stops at end of
			// stream and join orders its writes before this read.
			reader.join();
			String stdout = out.toString();

			// Success needs both exit code 0 and a report file; a nonzero exit that still wrote
			// report.html goes to the WARNING branch and still passes that report to the callback.
			int exit = process.exitValue();
			Path reportHtml = findReportHtml(outDir);

			// 4) 결과 판단 및 통지
			if (exit == 0 && reportHtml != null) {
				fire(epubFile.getName(), reportHtml.toFile());
				return Status.OK_STATUS;
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("ACE ExitCode: ").append(exit).append("\n");
				sb.append("ReportDir: ").append(outDir).append("\n");
				sb.append("ReportHtml: ").append(reportHtml == null ? "(not found)" : reportHtml).append("\n");
				sb.append("\n--- STDOUT ---\n").append(stdout);

				// 흔한 원인 힌트: node not found
				if (stdout != null && stdout.contains("'node'") && stdout.contains("프로그램")) {
					// The hint is added only when the merged output names 'node' together with the
					// localized Windows not-found wording.
					sb.append("\n\n[원인] ACE 내부에서 node를 찾지 못했습니다.\n")
					  .append("[해결]\n")
					  .append("1) Node.js 설치 확인\n")
					  .append("2) PATH에 node 설치 경로 추가 (예: C:\\Program Files\\nodejs)\n")
					  .append("3) 곰스북에디터 재시작(환경변수 반영)\n");
				}

				fire(epubFile.getName(), reportHtml == null ? null : reportHtml.toFile());
				return new Status(IStatus.WARNING, pluginId(), sb.toString());
			}
		} catch (Exception e) {
			fire(epubFile.getName(), null);
			return new Status(IStatus.ERROR, pluginId(), "ACE 오류: " + e.getMessage(), e);
		} finally {
			monitor.done();
		}
	}

	// ===== 유틸 =====

	private static String pluginId() {
		return "kr.co.galnetra.epub.solution";
	}

	private void fire(String epubName, File reportHtmlFile) {
		if (callback != null) {
			callback.accept(epubName, reportHtmlFile);
		}
	}

	private static Path buildOutDir(File epubFile) {
		File parent = epubFile.getParentFile();
		String base = stripExt(epubFile.getName());
		// Example: C:\books\my.book.epub gives C:\books\_ace_report\my.book, so running the same
		// EPUB again reuses that folder.
		return Paths.get(parent.getAbsolutePath(), "_ace_report", base);
	}

	private static String stripExt(String name) {
		int i = name.lastIndexOf('.');
		return (i > 0) ? name.substring(0, i) : name;
	}

	/**
	 * 사용자 홈 npm 폴더에서 ace 실행 파일 절대경로 탐색
	 */
	private static String resolveAceCommand() {
		String userHome = System.getProperty("user.home");
		List<String> candidates = new ArrayList<>();
		candidates.add(userHome + "\\AppData\\Roaming\\npm\\ace.cmd");
		candidates.add(userHome + "\\AppData\\Roaming\\npm\\ace.bat");
		candidates.add(userHome + "\\AppData\\Roaming\\npm\\ace.ps1");
		candidates.add(userHome + "\\AppData\\Roaming\\npm\\ace");
		// The four names in the user's npm folder are checked in the listed order, and the first
		// one that exists is returned.
		for (String c : candidates) {
			File f = new File(c);
			if (f.exists())
				return f.getAbsolutePath();
		}
		// As a fallback, PATH entries are scanned for a file named exactly ace that can be
		// executed.
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) { // PATH 의 ace (AceRunner 처럼)
			if (new File(dir, "ace").canExecute())
				return new File(dir, "ace").getAbsolutePath();
		}
		return null;
	}

	/**
	 * node.exe가 있는 디렉토리 탐색 (PATH에 주입하기 위함)
	 */
	private static String resolveNodeDir() {
		String userHome = System.getProperty("user.home");
		List<String> candidates = new ArrayList<>();
		candidates.add("C:\\Program Files\\nodejs");
		candidates.add(userHome + "\\AppData\\Local\\Programs\\nodejs");
		candidates.add("C:\\ProgramData\\nvm");
		candidates.add(userHome + "\\AppData\\Roaming\\nvm");
		for (String dir : candidates) {
			File nodeExe = new File(dir, "node.exe");
			if (nodeExe.exists())
				return dir;
		}
		return null;
	}

	private static void injectPath(ProcessBuilder pb, String nodeDir) {
		String key = pb.environment().containsKey("Path") ? "Path" : "PATH";
		String oldPath = pb.environment().getOrDefault(key, "");
		// The case-insensitive substring check skips prepending when the folder already appears;
		// otherwise it goes first, joined with the Windows separator ';'.
		if (!oldPath.toLowerCase().contains(nodeDir.toLowerCase())) {
			pb.environment().put(key, nodeDir + ";" + oldPath);
		}
	}

	private static String readAll(Process process, Charset charset) throws Exception {
		try (BufferedReader br = new BufferedReader(
				new InputStreamReader(process.getInputStream(), charset))) {
			StringBuilder sb = new StringBuilder(16 * 1024);
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line).append('\n');
			}
			return sb.toString();
		}
	}

	private static Path findReportHtml(Path outDir) throws Exception {
		// The top-level report.html is tried first; otherwise the tree is walked and the first
		// regular file named report.html in any letter case is returned, or null.
		Path a = outDir.resolve("report.html");
		if (Files.exists(a))
			return a;
		try (Stream<Path> walk = Files.walk(outDir)) {
			return walk.filter(f -> Files.isRegularFile(f) &&
							f.getFileName().toString().equalsIgnoreCase("report.html"))
					.findFirst().orElse(null);
		}
	}
}
