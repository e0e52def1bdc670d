/*
 * Installs or updates files in a target directory as a runnable that reports progress. run creates
 * the directory, finds a zip bundled in the plug-in and extracts it. It then appends a status line
 * to install.log in that directory and, if the bundle has a folder of extra files, copies that
 * folder over the result. The updateMode flag set at construction decides whether extraction skips
 * user-owned paths. Any failure is wrapped in InvocationTargetException, and the monitor is
 * finished in every case.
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
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class InstallOperation implements IRunnableWithProgress {

	/**
	 * This is both the extraction target and the folder that holds install.log for log and
	 * logInstall.
	 */
	private String installPath;
	private final boolean updateMode;
	
	public InstallOperation(String installPath, boolean updateMode) {
		this.installPath = installPath;
		this.updateMode = updateMode;
	}

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        
        monitor.beginTask(updateMode ? "업데이트 파일 적용 중..." : "파일 설치 중...", IProgressMonitor.UNKNOWN);
        
        try {
            // 타겟 폴더로 복사
            Path target = Paths.get(installPath);
            Files.createDirectories(target);
            
            Path zipFile = resolveInstallerZip();
            
            unzipWithPolicy(zipFile, target, updateMode);
            
            // This line is written only after extraction succeeds, but before the extra-files
            // copy, which can still fail afterwards.
            log(updateMode ? "UPDATED to new version" : "INSTALLED");
            
            URL sourceUrl = FrameworkUtil.getBundle(this.getClass()).getEntry("resources/install_files");
            if (sourceUrl != null) { // 추가 설치 파일 폴더는 번들에 있을 때만 복사
            // toFileURL gives a file: URL for the bundle folder, which becomes an absolute path so
            // that walk and relativize work on the file system.
            Path sourceDir = Paths.get(new File(FileLocator.toFileURL(sourceUrl).getPath()).getAbsolutePath());
            Files.walk(sourceDir)
                 .forEach(source -> {
                     try {
                         // Relativizing against sourceDir mirrors the folder tree under target,
                         // and the root itself maps to target. Files here replace existing ones
                         // whatever updateMode is, so preserved paths are not protected at this
                         // step.
                         Path dest = target.resolve(sourceDir.relativize(source));
                         if (Files.isDirectory(source)) {
                             Files.createDirectories(dest);
                         } else {
                             Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
                         }
                     } catch (IOException e) {
                         // The lambda cannot throw IOException, so it is wrapped here, and the
                         // catch (Exception) below turns it into InvocationTargetException.
                         throw new RuntimeException("파일 복사 실패: " + e.getMessage(), e);
                     }
                 });
            }

        } catch (IOException e) {
            throw new InvocationTargetException(e, e.getMessage());
        } catch (Exception e) {
			throw new InvocationTargetException(e, e.getMessage());
		} finally {
            monitor.done();
        }
    }
    
    /**
     * Returns a file-system path to the bundled zip and throws IOException when the bundle has no
     * such entry.
     */
    private Path resolveInstallerZip() throws Exception {
        Bundle bundle = FrameworkUtil.getBundle(this.getClass());
        URL url = bundle.getEntry("resources/install_package.zip");

        if (url == null) {
            throw new IOException("install_package.zip 리소스를 찾을 수 없습니다.");
        }

        URL fileUrl = FileLocator.toFileURL(url);
        return Paths.get(new File(fileUrl.getPath()).getAbsolutePath());
    }

    private void unzipWithPolicy(
            Path zipFilePath,
            Path targetDir,
            boolean updateMode
    ) throws IOException {

        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFilePath))) {
            ZipEntry entry;

            while ((entry = zis.getNextEntry()) != null) {
                // Backslashes become slashes so that resolve and isPreservePath's prefix checks
                // work on archives written with Windows separators; for example, workspace\a.txt
                // becomes workspace/a.txt and is skipped in update mode.
                String name = entry.getName().replace("\\", "/");
                Path outPath = targetDir.resolve(name).normalize();

                // zip slip 방어
                if (!outPath.startsWith(targetDir)) {
                    throw new IOException("압축 경로가 비정상입니다: " + name);
                }

                // ===== UPDATE 모드 예외 처리 =====
                if (updateMode && isPreservePath(name)) {
                    zis.closeEntry();
                    continue;
                }
                
                if (entry.isDirectory()) {
                    Files.createDirectories(outPath);
                } else {
                    Files.createDirectories(outPath.getParent());
                    Files.copy(zis, outPath, StandardCopyOption.REPLACE_EXISTING);
                    logInstall(outPath);
                }
                
                zis.closeEntry();
            }
        }
    }

    /**
     * 업데이트 시 절대 덮어쓰지 않는 경로
     */
    private boolean isPreservePath(String zipEntryName) {
        // Matches the slash-normalized name relative to the archive root. Four folder prefixes and
        // three exact names are preserved, plus any name ending in .ini at any depth, such as
        // conf/app.ini.
        String p = zipEntryName;

        // 사용자 작업 공간
        if (p.startsWith("workspace/")) return true;
        if (p.startsWith("projects/")) return true;
        if (p.startsWith("userData/")) return true;

        // 사용자 템플릿
        if (p.startsWith("templates_user/")) return true;

        // 라이선스
        if (p.equals("gomsbook.lic")) return true;

        // 로그 / 상태
        if (p.equals("install.log")) return true;
        if (p.equals("install.status")) return true;

        // 설정 파일
        if (p.endsWith(".ini")) return true;

        return false;
    }

    /**
     * Write failures are only printed, so logging never stops an install.
     */
    private void log(String message) {
        try {
            Path logFile = Paths.get(installPath, "install.log");
            Files.writeString(logFile, message + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) { e.printStackTrace(); }
    }
    
    /**
     * Unlike unzipWithPolicy, this normalizes targetDir before the containment check, does not
     * convert backslashes, skips nothing and writes no log.
     */
    public void unzip(Path zipFilePath, Path targetDir) throws IOException {
        // java.util.zip.ZipInputStream을 사용하여 압축 해제
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFilePath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                Path outPath = targetDir.resolve(entry.getName()).normalize();
                if (!outPath.startsWith(targetDir.normalize())) {
                    throw new IOException("압축 경로가 비정상입니다: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(outPath);
                } else {
                    Files.createDirectories(outPath.getParent());
                    Files.copy(zis, outPath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private void logInstall(Path file) {
        try {
            Path logFile = Paths.get(installPath, "install.log");
            // This is called only after a regular file is copied, so in practice it records FILE:.
            String type = Files.isDirectory(file) ? "DIR:" : "FILE:";
            Files.writeString(logFile, type + file.toString() + "\n", 
                              StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) { e.printStackTrace(); }
    }
}
