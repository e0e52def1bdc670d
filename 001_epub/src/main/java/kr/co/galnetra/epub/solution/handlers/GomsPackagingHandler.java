/*
 * Asks the user for a folder, starting at the "ebook_project_folder" preference or else at the
 * project root, and turns it into dist/{folder name}.goms inside the project returned by
 * EpubBuildUtil.getIProject. The work runs in a forked ProgressMonitorDialog in a fixed order:
 * GomsPackagingCrypto.zipDirectory writes a temporary zip, encryptZipToGoms is called with that
 * zip and the output path, the temp zip is deleted, and the project is refreshed. An exception on
 * the worker thread is handed back through an AtomicReference and reported on the UI thread after
 * run returns. Each outcome goes to a message dialog and to GomsLogPart, and a successful run
 * opens dist in the system file browser.
 */
package kr.co.galnetra.epub.solution.handlers;

import jakarta.inject.Named;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import kr.co.galnetra.epub.solution.parts.GomsLogPart;
import kr.co.galnetra.epub.solution.security.GomsPackagingCrypto;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * 특정 폴더를 .goms 파일로 패킹하는 핸들러
 * - DirectoryDialog로 원하는 폴더 선택 (기본 경로는 preference 경로 또는 project 루트)
 * - dist/{폴더이름}.goms 파일 생성
 * - 1) 폴더 → 임시 zip 생성
 *   2) zip → .goms 암호화
 */
public class GomsPackagingHandler {

    /**
     * Each early return (no project, cancelled dialog, not a directory) happens before dist is
     * touched, so those cases create nothing on disk.
     */
    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, EPartService partService) {
        IProject project = EpubBuildUtil.getIProject();
        if (project == null) {
            MessageDialog.openError(shell,
                    "GomsBook 패키징",
                    "선택된 프로젝트가 없습니다.");
            GomsLogPart.logWarn("패키징 실패 - 선택된 프로젝트가 없습니다.");
            return;
        }

        // 1. preference 에서 기본 폴더 경로 가져오기 (없으면 project 루트)
        var prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
        // The null default means an unset key falls through to the project root below, and a blank
        // value is handled the same way.
        String prefProjectPath = prefs.get("ebook_project_folder", null);

        String initialDir;
        if (prefProjectPath != null && !prefProjectPath.isBlank()) {
            initialDir = prefProjectPath;
        } else {
            // 기본값: 현재 프로젝트 루트 폴더
            initialDir = project.getLocation().toOSString();
        }

        // 2. 폴더 선택 다이얼로그 (자유 선택)
        DirectoryDialog dirDialog = new DirectoryDialog(shell);
        dirDialog.setText("GomsBook 패키징할 폴더 선택");
        dirDialog.setMessage("패키징(.goms)으로 만들 폴더를 선택하세요.");
        // This only sets where the dialog opens; the user may still pick any folder, including one
        // outside the workspace.
        dirDialog.setFilterPath(initialDir);

        String selectedDir = dirDialog.open();
        // DirectoryDialog.open returns null when the dialog is dismissed, so this is the cancel
        // path and is logged at info level rather than as a failure.
        if (selectedDir == null || selectedDir.isBlank()) {
            GomsLogPart.logInfo("패키징 취소 - 폴더 선택이 취소되었습니다.");
            return; // 사용자가 취소한 경우
        }

        Path sourceDir = Paths.get(selectedDir);
        if (!Files.isDirectory(sourceDir)) {
            MessageDialog.openError(shell,
                    "GomsBook 패키징",
                    "선택한 경로가 폴더가 아닙니다.\n경로: " + selectedDir);
            GomsLogPart.logWarn("패키징 실패 - 폴더가 아님. 경로: " + selectedDir);
            return;
        }

        try {
            // 3. 출력 대상: 현재 프로젝트의 dist 폴더
            IFolder distFolder = project.getFolder("dist");
            if (!distFolder.exists()) {
                // Creating it through the workspace API lets Eclipse track the folder; getLocation
                // then gives its file-system path for java.nio.
                distFolder.create(true, true, null);
            }
            Path distDir = distFolder.getLocation().toFile().toPath();

            // The output name is the last path segment; for example, selecting C:\books\sample
            // gives dist\sample.goms. For a drive root getFileName returns null, and the resulting
            // exception reaches the outer catch.
            String folderName = sourceDir.getFileName().toString();
            Path outPath = distDir.resolve(folderName + ".goms");

            // The runnable runs on a worker thread and cannot rethrow into this method, so it
            // stores its failure here, and the failure is read once dialog.run has returned.
            AtomicReference<Exception> errorRef = new AtomicReference<>(null);
            // Timing starts before the dialog, so the elapsed time covers zipping, encryption,
            // cleanup and refresh; for example, 1500 ms is shown as 1.50초.
            long startTime = System.currentTimeMillis();
            GomsLogPart.logInfo("패키징 시작 - 프로젝트: " + project.getName() + ", 폴더: " + sourceDir.toString());
            
            ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
            // With fork=true the lambda runs off the UI thread, and cancelable=false hides the
            // cancel button; run blocks here until the lambda finishes.
            dialog.run(true, false, monitor -> {
                // The worked amounts below add up to the 100 declared here: 5 + 35 + 40 + 5 + 15.
                monitor.beginTask("GomsBook 템플릿 패키징 중...", 100);

                Path tempZip = null;

                try {
                    // 5. 임시 zip 경로 생성
                    monitor.subTask("임시 ZIP 생성 준비...");
                    // The file gets a unique name in the default temporary directory, so repeated
                    // runs never share a zip.
                    tempZip = Files.createTempFile("goms_pack_temp_", ".zip");
                    monitor.worked(5);

                    // 6. Directory → zip
                    monitor.subTask("템플릿 압축 중 (ZIP)...");
                    GomsPackagingCrypto.zipDirectory(sourceDir, tempZip);
                    monitor.worked(35);

                    // Returning here skips encryption and refresh, while the finally block still
                    // ends the monitor and deletes the temp zip.
                    if (monitor.isCanceled()) {
                        return;
                    }

                    // 7. zip → .goms 암호화
                    monitor.subTask(".goms 암호화 파일 생성 중...");
                    // This step uses the zip that zipDirectory has just finished writing, so it
                    // must come second.
                    GomsPackagingCrypto.encryptZipToGoms(tempZip, outPath);
                    monitor.worked(40);

                    // 8. 임시 zip 삭제
                    monitor.subTask("임시 파일 정리 중...");
                    // The finally block repeats this delete for the failure paths, where this line
                    // is never reached.
                    Files.deleteIfExists(tempZip);
                    monitor.worked(5);

                    // 9. 프로젝트 리프레시
                    monitor.subTask("프로젝트 리프레시 중...");
                    // A refresh to DEPTH_INFINITE makes the new .goms and a newly created dist
                    // visible in the workspace; it runs on the worker thread with no monitor.
                    project.refreshLocal(IResource.DEPTH_INFINITE, null);
                    monitor.worked(15);

                } catch (Exception ex) {
                    // Any exception, checked or runtime, is captured here instead of escaping run,
                    // so the error dialog below can show its message.
                    errorRef.set(ex);
                } finally {
                    monitor.done();
                    if (tempZip != null) {
                        try {
                            // A cleanup failure is ignored so it cannot replace the exception
                            // already stored in errorRef or turn a finished run into an error.
                            Files.deleteIfExists(tempZip);
                        } catch (IOException ignore) {}
                    }
                }
            });

            long endTime = System.currentTimeMillis();
            double elapsedSec = (endTime - startTime) / 1000.0;

            Exception err = errorRef.get();
            // The error path returns before the success dialog and before dist is opened.
            if (err != null) {
                err.printStackTrace();
                MessageDialog.openError(
                        shell,
                        "GomsBook 패키징 오류",
                        "패키징 중 오류가 발생했습니다.\n\n" + err.getMessage());
                GomsLogPart.log(GomsLogPart.LogLevel.ERROR, String.format(
                    "패키징 실패 - 프로젝트: %s, 메시지: %s, 소요 시간: %.2f초",
                    project.getName(), err.getMessage(), elapsedSec
                ));
                return;
            }

            MessageDialog.openInformation(
                    shell,
                    "GomsBook 패키징 완료",
                    String.format("템플릿 패키징이 완료되었습니다.\n\n파일 위치:\n%s\n\n소요 시간: %.2f초",
                        outPath.toString(), elapsedSec)
            );

            // 10. 결과 디렉토리(dist)를 OS 탐색기로 열기
            openDirectory(distDir.toFile());
            
            GomsLogPart.log(GomsLogPart.LogLevel.INFO, String.format(
                    "패키징 완료 - 프로젝트: %s, 파일: %s, 소요 시간: %.2f초",
                    project.getName(), outPath.toString(), elapsedSec
            ));

        } catch (Exception e) {
            // Catches failures outside the runnable, such as creating dist or exceptions thrown by
            // dialog.run itself; these are logged without an elapsed time.
            e.printStackTrace();
            MessageDialog.openError(
                    shell,
                    "GomsBook 패키징 오류",
                    "패키징 중 예외가 발생했습니다.\n\n" + e.getMessage());
            GomsLogPart.log(GomsLogPart.LogLevel.ERROR, 
                "패키징 중 예외 - 프로젝트: " + project.getName() + ", 메시지: " + e.getMessage());
        }
    }

    /**
     * Returns the project of the first selected resource, or empty when the selection is not
     * structured or its first element is not an IResource.
     */
    private Optional<IProject> getCurrentProject() {
        ISelection sel = PlatformUI
                .getWorkbench()
                .getActiveWorkbenchWindow()
                .getSelectionService()
                .getSelection();

        if (sel instanceof IStructuredSelection ssel) {
            Object obj = ssel.getFirstElement();
            if (obj instanceof IResource res) {
                return Optional.of(res.getProject());
            }
        }
        return Optional.empty();
    }

    /**
     * 폴더를 OS 기본 애플리케이션(탐색기)으로 열기
     */
    private void openDirectory(File dir) {
        // A null or missing directory returns quietly, with no dialog or log entry.
        if (dir == null || !dir.exists()) {
            return;
        }
        try {
            // 1) AWT Desktop API로 열기 시도
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(dir);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Desktop 오픈 실패 시 fallback 시도
        }
        try {
            // 2) SWT Program launch 사용
            Program.launch(dir.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
