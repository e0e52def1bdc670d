/*
 * Lets the user pick a .goms file, with the dialog opening in the project's dist folder, and
 * expands it into dist/unpacked/{name without .goms} inside the project returned by
 * EpubBuildUtil.getIProject. Validation, folder creation and the target path are handled on the UI
 * thread. A forked ProgressMonitorDialog then creates the target directory, calls
 * GomsPackagingCrypto.decryptGomsToDirectory and refreshes the project. A failure on the worker
 * thread is passed back through an AtomicReference and reported after run returns, while failures
 * outside it reach the outer catch. Each outcome is shown in a dialog and logged to GomsLogPart,
 * and success opens the output folder.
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
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * .goms 파일을 특정 폴더로 언패키징(해체)하는 핸들러
 * - FileDialog로 .goms 파일 선택 (기본 경로는 dist/)
 * - dist/unpacked/{goms파일명}/ 에 압축 해제
 * - 복호화 및 압축 해제 후 프로젝트 리프레시
 */
public class GomsUnPackagingHandler {

    /**
     * Here dist is created before the file dialog opens, so even a cancelled run leaves a dist
     * folder in the project.
     */
    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, EPartService partService) {
        IProject project = EpubBuildUtil.getIProject();
        if (project == null) {
            MessageDialog.openError(shell,
                    "GomsBook 언패키징",
                    "선택된 프로젝트가 없습니다.");
            GomsLogPart.logWarn("언패키징 실패 - 선택된 프로젝트가 없습니다.");
            return;
        }

        try {
            // 1. 프로젝트의 dist 폴더 확인 (없으면 생성)
            IFolder distFolder = project.getFolder("dist");
            if (!distFolder.exists()) {
                // dist must exist at this point because it is used as the file dialog's starting
                // folder.
                distFolder.create(true, true, null);
            }
            Path distDir = distFolder.getLocation().toFile().toPath();

            // 2. FileDialog를 열어 .goms 파일 선택 (dist 폴더 기본 경로)
            FileDialog fileDialog = new FileDialog(shell, SWT.OPEN);
            fileDialog.setText("언패키징할 .goms 파일 선택");
            // The filter only sets the default view; the user can still type or browse to another
            // name, which the check below rejects.
            fileDialog.setFilterExtensions(new String[] { "*.goms" });
            fileDialog.setFilterNames(new String[] { "GomsBook 패키지 (*.goms)" });
            fileDialog.setFilterPath(distDir.toString());

            String gomsPathStr = fileDialog.open();
            // FileDialog.open returns null on cancel, so this is logged at info level, not as a
            // failure.
            if (gomsPathStr == null || gomsPathStr.isBlank()) {
                GomsLogPart.logInfo("언패키징 취소 - .goms 파일 선택 취소됨");
                return; // 사용자 취소
            }

            Path gomsPath = Paths.get(gomsPathStr);
            // The extension test ignores case, so Book.GOMS passes, while a path that no longer
            // exists or has another extension is rejected with an error.
            if (!Files.exists(gomsPath) || !gomsPath.toString().toLowerCase().endsWith(".goms")) {
                MessageDialog.openError(shell,
                        "GomsBook 언패키징",
                        "유효한 .goms 파일이 아닙니다.\n경로: " + gomsPath.toString());
                GomsLogPart.logWarn("언패키징 실패 - 잘못된 .goms 파일: " + gomsPath.toString());
                return;
            }

            // 3. 언팩 대상 폴더 이름 (xxx.goms → xxx)
            String baseName = gomsPath.getFileName().toString();
            if (baseName.toLowerCase().endsWith(".goms")) {
                // Strips the suffix by length, so case does not matter; for example, Book.GOMS
                // gives Book.
                baseName = baseName.substring(0, baseName.length() - ".goms".length());
            }

            // 출력 루트: dist/unpacked/ 폴더
            IFolder unpackRoot = project.getFolder("dist/unpacked");
            if (!unpackRoot.exists()) {
                unpackRoot.create(true, true, null);
            }
            Path unpackRootDir = unpackRoot.getLocation().toFile().toPath();
            // The target is fixed before the worker starts, so unpacking Book.goms twice always
            // targets dist/unpacked/Book.
            Path targetDir = unpackRootDir.resolve(baseName);

            AtomicReference<Exception> errorRef = new AtomicReference<>(null);
            long start = System.currentTimeMillis();
            GomsLogPart.logInfo(String.format("언패키징 시작 - 프로젝트: %s, goms: %s, 출력 폴더: %s",
                project.getName(), gomsPath.toString(), targetDir.toString()));

            // 4. 진행바 + 배경 작업
            ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
            // Forked and not cancelable, as in packaging; run blocks until the lambda finishes,
            // and errorRef is read only after that.
            dialog.run(true, false, monitor -> {
                // The worked amounts below add up to the 100 declared here: 10 + 70 + 20.
                monitor.beginTask("GomsBook 패키지 언패키징 중...", 100);

                try {
                    monitor.subTask("출력 폴더 준비 중...");
                    // An existing folder of the same name is kept as it is; nothing is deleted
                    // before decryption.
                    if (!Files.exists(targetDir)) {
                        Files.createDirectories(targetDir);
                    }
                    monitor.worked(10);

                    // Returning here skips the remaining steps; no temporary file needs cleanup in
                    // this handler.
                    if (monitor.isCanceled()) return;

                    monitor.subTask(".goms 복호화 및 압축 해제 중...");
                    GomsPackagingCrypto.decryptGomsToDirectory(gomsPath, targetDir);
                    monitor.worked(70);

                    if (monitor.isCanceled()) return;

                    monitor.subTask("프로젝트 리프레시 중...");
                    // The refresh makes the unpacked files visible under dist/unpacked in the
                    // workspace.
                    project.refreshLocal(IResource.DEPTH_INFINITE, null);
                    monitor.worked(20);

                } catch (Exception ex) {
                    // Any exception is stored for the UI thread instead of escaping run.
                    errorRef.set(ex);
                } finally {
                    monitor.done();
                }
            });

            long end = System.currentTimeMillis();
            double elapsedSec = (end - start) / 1000.0;

            Exception err = errorRef.get();
            // The error path returns before the success dialog, so the output folder is not opened
            // after a failure.
            if (err != null) {
                err.printStackTrace();
                MessageDialog.openError(
                        shell,
                        "GomsBook 언패키징 오류",
                        "언패키징 중 오류가 발생했습니다.\n\n" + err.getMessage());
                GomsLogPart.log(GomsLogPart.LogLevel.ERROR, String.format(
                    "언패키징 실패 - 프로젝트: %s, goms: %s, 메시지: %s, 소요 시간: %.2f초",
                    project.getName(), gomsPath.toString(), err.getMessage(), elapsedSec
                ));
                return;
            }

            MessageDialog.openInformation(
                    shell,
                    "GomsBook 언패키징 완료",
                    String.format("언패키징이 완료되었습니다.\n\n대상 파일:\n%s\n\n출력 폴더:\n%s\n\n소요 시간: %.2f초",
                        gomsPath.toString(), targetDir.toString(), elapsedSec)
            );

            // 탐색기에서 출력 폴더 열기
            openDirectory(targetDir.toFile());
            
            GomsLogPart.log(GomsLogPart.LogLevel.INFO, String.format(
                    "언패키징 완료 - 프로젝트: %s, goms: %s, 출력: %s, 소요 시간: %.2f초",
                    project.getName(), gomsPath.toString(), targetDir.toString(), elapsedSec
            ));

        } catch (Exception e) {
            // Catches failures outside the runnable, such as creating dist or dist/unpacked or
            // exceptions from dialog.run; these are logged without an elapsed time.
            e.printStackTrace();
            MessageDialog.openError(
                    shell,
                    "GomsBook 언패키징 오류",
                    "언패키징 중 예외가 발생했습니다.\n\n" + e.getMessage());
            GomsLogPart.log(GomsLogPart.LogLevel.ERROR, 
                "언패키징 중 예외 - 프로젝트: " + project.getName() + ", 메시지: " + e.getMessage());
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
     * Tries the AWT Desktop API first and uses SWT Program.launch when Desktop is unsupported or
     * throws an IOException; a null or missing folder is skipped.
     */
    private void openDirectory(File dir) {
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
