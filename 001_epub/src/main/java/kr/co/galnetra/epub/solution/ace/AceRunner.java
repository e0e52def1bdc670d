/*
 * Runs ace on an EPUB synchronously and returns its exit code with standard output and standard
 * error captured separately. The command is resolved through the operating system's PATH, and a
 * run that outlives the timeout is killed and reported by exception instead of a Result.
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
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * ACE 실행기
 */
public class AceRunner {

    public static class Result {
        public final int exitCode;
        public final String stdout;
        public final String stderr;
        public Result(int exitCode, String stdout, String stderr) {
            this.exitCode = exitCode;
            this.stdout = stdout;
            this.stderr = stderr;
        }
        /**
         * Success depends only on exit code 0; the output text is not inspected.
         */
        public boolean isSuccess() { return exitCode == 0; }
    }

    /**
     * EPUB에 대해 ACE 실행
     * @param epubFile 원본 EPUB 파일 경로
     * @param workDir 작업 디렉토리 (null이면 현재 디렉토리)
     * @param timeoutSec 타임아웃(초)
     */
    public static Result runAce(Path epubFile, Path workDir, long timeoutSec) throws Exception {
        Objects.requireNonNull(epubFile, "epubFile");
        if (!Files.exists(epubFile)) {
            throw new FileNotFoundException("EPUB not found: " + epubFile);
        }

        List<String> cmd = List.of("ace", epubFile.toAbsolutePath().toString());

        return runProcess(cmd, workDir, timeoutSec);
    }

    private static Result runProcess(List<String> cmd, Path workDir, long timeoutSec) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // A null workDir leaves the child in the JVM's current directory.
        if (workDir != null) {
            pb.directory(workDir.toFile());
        }
        Process p = pb.start();

        // Two pool threads drain stdout and stderr at once, so neither pipe can fill and block the
        // child.
        ExecutorService es = Executors.newFixedThreadPool(2);
        Future<String> outF = es.submit(() -> readAll(p.getInputStream()));
        Future<String> errF = es.submit(() -> readAll(p.getErrorStream()));

        // timeoutSec is in seconds; with 0 the wait returns at once, so unless ace has already
        // exited a TimeoutException is thrown.
        boolean finished = p.waitFor(timeoutSec, TimeUnit.SECONDS);
        if (!finished) {
            p.destroyForcibly();
            es.shutdownNow();
            throw new TimeoutException("ACE timed out after " + timeoutSec + "s");
        }

        int code = p.exitValue();
        // Each reader gets up to five more seconds after exit; a reader that fails or is still
        // running yields an empty string.
        String out = getQuiet(outF);
        String err = getQuiet(errF);
        es.shutdown();
        return new Result(code, out, err);
    }

    private static String readAll(InputStream is) throws IOException {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) sb.append(line).append('\n');
            return sb.toString();
        }
    }

    private static String getQuiet(Future<String> f) {
        try { return f.get(5, TimeUnit.SECONDS); } catch (Exception e) { return ""; }
    }
}
