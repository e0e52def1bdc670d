/*
 * Uninstalls a program from a chosen folder as a long-running JFace operation that runs off the UI
 * thread, so each dialog is pushed to the display thread with syncExec. run stops if the program
 * shows up in the process list, then asks for confirmation. If the folder holds an install.log,
 * only the FILE: and DIR: paths it lists are removed, then the log itself; otherwise the whole
 * folder tree is deleted. The desktop shortcut goes last, and any exception is wrapped in
 * InvocationTargetException for the caller.
 */
package kr.co.galnetra.epub.solution.wizard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class UninstallOperation implements IRunnableWithProgress {
    private final String installPath;
    private final Shell shell;

    public UninstallOperation(String installPath, Shell shell) {
        this.installPath = installPath;
        this.shell = shell;
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        monitor.beginTask("프로그램 제거 중...", IProgressMonitor.UNKNOWN);
        
        try {
            // No file is touched if the program is running; the warning is shown but the method
            // returns normally, so the caller sees no failure.
            if (isProgramRunning("MyApp.exe")) {
                Display.getDefault().syncExec(() -> MessageDialog.openWarning(shell, "경고", 
                    "프로그램이 실행 중입니다. 먼저 종료하고 제거를 다시 시도하세요."));
                return;
            }

            // A lambda can't assign a local, so the answer is carried out of the UI thread through
            // this holder; syncExec blocks until the dialog closes, so it is set before being
            // read.
            AtomicBoolean confirm = new AtomicBoolean(false);
            Display.getDefault().syncExec(() -> {
                boolean result = MessageDialog.openConfirm(shell, "제거 확인", 
                    "정말로 프로그램을 제거하시겠습니까?");
                confirm.set(result);
            });
            if (!confirm.get()) {
                return;
            }

            Path logFile = Paths.get(installPath, "install.log");
            if (Files.exists(logFile)) {
                deleteFromLog(logFile);
                Files.deleteIfExists(logFile);
            } else {
                deleteRecursively(Paths.get(installPath));
            }

            removeShortcut();
            
            Display.getDefault().syncExec(() -> MessageDialog.openInformation(shell, "완료", 
                "프로그램이 성공적으로 제거되었습니다."));
            
            monitor.done();
        } catch (Exception e) {
            throw new InvocationTargetException(e, "제거 실패: " + e.getMessage());
        }
    }

    private boolean isProgramRunning(String processName) {
        try {
            // Each line of the Windows tasklist output is given a plain substring test, so any
            // line containing the name counts as running; if tasklist can't start, the IOException
            // makes the check answer false and the uninstall goes on.
            Process process = Runtime.getRuntime().exec("tasklist");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                return reader.lines().anyMatch(line -> line.contains(processName));
            }
        } catch (IOException e) {
            return false;
        }
    }

    private void deleteFromLog(Path logFile) throws IOException {
        List<String> lines = Files.readAllLines(logFile);
        
        // Files go first so directories are empty when the second pass reaches them, since
        // deleteIfExists throws on a non-empty directory; directories are removed in log order, so
        // a nested one must be listed before its parent. Example: "FILE:C:\app\a.txt" gives
        // "C:\app\a.txt" after the five-character prefix.
        for (String line : lines) {
            if (line.startsWith("FILE:")) {
                Path filePath = Paths.get(line.substring(5));
                Files.deleteIfExists(filePath);
            }
        }
        
        for (String line : lines) {
            if (line.startsWith("DIR:")) {
                Path dirPath = Paths.get(line.substring(4));
                Files.deleteIfExists(dirPath);
            }
        }
    }

    private void deleteRecursively(Path path) throws IOException {
        // Depth-first: children are deleted before their parent, so each directory is empty when
        // it is deleted at the end.
        if (Files.isDirectory(path)) {
            try (Stream<Path> entries = Files.list(path)) {
                for (Path entry : entries.toList()) {
                    deleteRecursively(entry);
                }
            }
        }
        Files.deleteIfExists(path);
    }

    private void removeShortcut() {
        Path shortcut = Paths.get(System.getProperty("user.home"), "Desktop", "MyApp.lnk");
        try {
            Files.deleteIfExists(shortcut);
        } catch (IOException e) {
            // Ignore
        }
    }
}
