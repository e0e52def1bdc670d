/*
 * Packages an EPUB project folder into a .epub archive in the publish folder. execute builds the
 * source and target paths from preference values and a timestamp. createEpub writes the archive to
 * a temporary zip, copies it to the target name and deletes the temporary file. IOExceptions from
 * either step, including those wrapped inside the file walk, end in an error dialog.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.Preferences;

public class PublishEpubHandler {

    @Execute
    public void execute(Shell parentShell,
                        IEclipseContext parentContext) {

        // 1. Preference에서 EPub 프로젝트 폴더 경로 읽기
        Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
        
        boolean autoUpdate = prefs.getBoolean("urnUuidGeneration", false);
        System.out.println("autoUpdate : " + autoUpdate);
       
        String projectName = prefs.get("ebook_project_name", "GomsBook");
        System.out.println("projectName : " + projectName);

        String projectPath = prefs.get("ebook_project_folder", "C:\\1004.GomsBook\\01.EPub");
        System.out.println("projectPath : " + projectPath);

        // Folder and name are joined with "/": "C:\Books" and "MyBook" give "C:\Books/MyBook",
        // which Paths.get accepts on Windows.
        String projectFullPath = projectPath + "/" + projectName;
        System.out.println("projectFullPath : " + projectFullPath);

        String publishPath = prefs.get("ebook_publish_folder", "C:\\1004.GomsBook\\02.Publish");
        System.out.println("publishPath : " + publishPath);
        
        String publishFullPath = publishPath + "/" + projectName;
        System.out.println("publishFullPath : " + publishFullPath);

        // 2. EPUB 파일명 생성
        try {
            Path projectFolder = Paths.get(projectFullPath);
            // The last path segment, which equals projectName unless that name contains
            // separators, becomes the prefix: "MyBook-" + timestamp + ".epub".
            String projectFolderName = projectFolder.getFileName().toString();
            String timeStamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddssmm"));
            String epubFileName = projectFolderName + "-" + timeStamp + ".epub";

            Path publishDir = Paths.get(publishFullPath);
            // createDirectories builds any missing parents and does nothing when the folder
            // already exists.
            Files.createDirectories(publishDir); // 없으면 생성

            Path publishEpubPath = publishDir.resolve(epubFileName);

            // 3. EPUB 생성
            createEpub(projectFullPath, publishEpubPath);
            
            MessageDialog.openInformation(parentShell, "EPUB 생성 완료",
                    "EPUB 파일 생성 완료:\n" + publishEpubPath.toString());

        } catch (IOException | UncheckedIOException e) {
            MessageDialog.openError(parentShell, "EPUB 생성 오류", "오류 발생:\n" + e.getMessage());
        }
    }

    private void createEpub(String sourceDirPath, Path publishEpubPath) throws IOException {
        Path sourceDir = Paths.get(sourceDirPath);

        // 임시 ZIP 파일 생성
        Path tempZip = Files.createTempFile("epub_temp", ".zip");

        try (ZipOutputStream zipOut = new ZipOutputStream(Files.newOutputStream(tempZip))) {

            // 1. mimetype 파일을 STORED 방식으로 먼저 추가
            byte[] mimeBytes = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);

            ZipEntry mimetypeEntry = new ZipEntry("mimetype");
            // The EPUB container format requires mimetype as the first entry, uncompressed.
            // ZipOutputStream accepts a STORED entry only if its size, compressed size and CRC are
            // all set before putNextEntry.
            mimetypeEntry.setMethod(ZipEntry.STORED); // 반드시 무압축
            mimetypeEntry.setSize(mimeBytes.length);
            mimetypeEntry.setCompressedSize(mimeBytes.length);

            // CRC 계산 필수
            CRC32 crc = new CRC32();
            crc.update(mimeBytes);
            mimetypeEntry.setCrc(crc.getValue());

            zipOut.putNextEntry(mimetypeEntry);
            zipOut.write(mimeBytes);
            zipOut.closeEntry();

            // 2. 나머지 파일 추가 (Deflated 방식)
            Files.walk(sourceDir)
            .filter(path -> !Files.isDirectory(path))
            .filter(path -> {

                // Skipping the root-level mimetype avoids a second entry with that name, which
                // ZipOutputStream rejects as a duplicate. A "mimetype" file in a subfolder does
                // not match and is still added.
                String relPath = sourceDir.relativize(path).toString().replace("\\", "/");
                return !relPath.equals("mimetype");
            })
            .filter(path -> {

                // The whole relative path is compared, so only the root .project file is left out
                // and nested ones are kept.
                String relPath = sourceDir.relativize(path).toString().replace("\\", "/");
                return !relPath.equals(".project");
            })
            .forEach(path -> {
                try {
                    // Backslashes become "/" so Windows paths form valid zip names:
                    // OEBPS\ch1.xhtml under the source folder becomes "OEBPS/ch1.xhtml". These
                    // entries use the stream's default DEFLATED method.
                    String entryName = sourceDir.relativize(path).toString().replace("\\", "/");
                    ZipEntry entry = new ZipEntry(entryName);
                    zipOut.putNextEntry(entry);
                    Files.copy(path, zipOut);
                    zipOut.closeEntry();
                } catch (IOException e) {
                    // forEach cannot throw checked exceptions, so the IOException is wrapped here;
                    // execute catches UncheckedIOException alongside IOException.
                    throw new UncheckedIOException(e);
                }
            });
        }

        // 3. EPUB 파일로 복사
        Files.copy(tempZip, publishEpubPath, StandardCopyOption.REPLACE_EXISTING);
        // Reached only when writing and copying succeed. REPLACE_EXISTING above overwrites an
        // earlier epub with the same name.
        Files.deleteIfExists(tempZip);
    }


}
