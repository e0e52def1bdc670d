/*
 * Runs the external ace command on an EPUB file and gathers its exit code, console output and JSON
 * report. runAceToOutDir checks the input and creates the output folder. It then starts ace with
 * that folder as both --outdir and working directory, and hands the process to runProcess, which
 * waits up to the timeout while two pool threads drain stdout and stderr. findFirstJson then
 * locates the report, and readReportJson can load it as text.
 */
package kr.co.galnetra.epub.solution.ace;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AceRunnerWithReport {

    /**
     * Immutable outcome of one run; reportJson is null when no JSON file was found under
     * reportDir.
     */
    public static class Result {
        public final int exitCode;
        public final String stdout;
        public final String stderr;
        public final Path reportDir;
        public final Path reportJson; // 찾으면 채움

        public Result(int exitCode, String stdout, String stderr, Path reportDir, Path reportJson) {
            this.exitCode = exitCode; this.stdout = stdout; this.stderr = stderr;
            this.reportDir = reportDir; this.reportJson = reportJson;
        }
    }

    /**
     * A nonzero ace exit code is returned in Result, not thrown; only a missing file, a process
     * failure or a timeout raises an exception.
     */
    public static Result runAceToOutDir(Path epubFile, Path outDir, long timeoutSec) throws Exception {
        Objects.requireNonNull(epubFile, "epubFile");
        if (!Files.exists(epubFile)) throw new FileNotFoundException("EPUB not found: " + epubFile);

        Files.createDirectories(outDir);

        List<String> cmd = new ArrayList<>();
        // ProcessBuilder passes each list element as one argument without a shell, so paths
        // containing spaces need no quoting; ace must be on PATH or start() throws IOException.
        cmd.add("ace");                           // PATH 에서 ace 실행
        cmd.add(epubFile.toAbsolutePath().toString());
        cmd.add("--outdir");                      // 출력 폴더
        cmd.add(outDir.toAbsolutePath().toString());
        ProcResult pr = runProcess(cmd, outDir, timeoutSec);

        // 결과 리포트 찾기
        Path reportJson = findFirstJson(outDir, List.of("report.json", "ace.json", "results.json"));
        return new Result(pr.exitCode, pr.stdout, pr.stderr, outDir, reportJson);
    }

    // 후보 파일명 없으면 outDir/**/.json 중 처음 찾은 것 선택
    private static Path findFirstJson(Path dir, List<String> candidates) throws IOException {
        for (String name : candidates) {
            Path p = dir.resolve(name);
            if (Files.exists(p)) return p;
        }
        try (var s = Files.walk(dir)) {
            return s.filter(f -> Files.isRegularFile(f) &&
                                 f.getFileName().toString().toLowerCase().endsWith(".json"))
                    .findFirst().orElse(null);
        }
    }

    // ---- 프로세스 유틸 ----
    private static class ProcResult { final int exitCode; final String stdout; final String stderr;
        ProcResult(int exitCode, String stdout, String stderr){ this.exitCode=exitCode; this.stdout=stdout; this.stderr=stderr; } }

    private static ProcResult runProcess(List<String> cmd, Path workDir, long timeoutSec) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        if (workDir != null) pb.directory(workDir.toFile());
        Process p = pb.start();

        // Both streams are read at the same time so the child never stalls on a full pipe while
        // waitFor blocks.
        ExecutorService es = Executors.newFixedThreadPool(2);
        Future<String> outF = es.submit(() -> readAll(p.getInputStream()));
        Future<String> errF = es.submit(() -> readAll(p.getErrorStream()));

        boolean ok = p.waitFor(timeoutSec, TimeUnit.SECONDS);

        // On timeout the process is killed and the reader threads interrupted, and no Result is
        // produced at all.
        if (!ok) {
			p.destroyForcibly();
			es.shutdownNow();
			throw new TimeoutException("ACE timed out after " + timeoutSec + "s");
		}

        int code = p.exitValue();
        // Once the process has exited the readers should reach end of stream; each get waits at
        // most 5 seconds more and throws TimeoutException otherwise.
        String out = outF.get(5, TimeUnit.SECONDS);
        String err = errF.get(5, TimeUnit.SECONDS);
        es.shutdown();
        return new ProcResult(code, out, err);
    }


	private static String readAll(InputStream is) throws IOException {
        try (var br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            // readLine strips line endings and one '\n' is appended per line, so "a\r\nb" becomes
            // "a\nb\n".
            String line; while ((line = br.readLine()) != null) sb.append(line).append('\n');
            return sb.toString();
        }
    }

    // 리포트 JSON을 문자열로 읽고 싶을 때
    public static String readReportJson(Path reportJson) throws IOException {
        // A null path, as set when no report was found, passes straight through as null.
        if (reportJson == null) return null;
        return Files.readString(reportJson, StandardCharsets.UTF_8);
    }
}
