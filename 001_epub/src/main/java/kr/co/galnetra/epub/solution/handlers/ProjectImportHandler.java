/*
 * Lets the user pick a folder and remembers it in instance preferences. It then unpacks the
 * resource.zip bundled with the plug-in into that folder, registers the folder as a workspace
 * project and shows the project explorer part. execute runs these steps in order. unzip reports an
 * I/O failure through the unzipFailed field, which execute checks before creating the project.
 * When a file already exists, a five-way prompt appears, and its "all" choices hold for the rest
 * of that extraction.
 */
package kr.co.galnetra.epub.solution.handlers;

import jakarta.inject.Named;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.prefs.Preferences;

public class ProjectImportHandler {
    /**
     * Set only when unzip hits an IOException, and cleared at the start of every unzip call, so it
     * reflects the latest run.
     */
    private boolean unzipFailed;

    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
                        EPartService partService) {

        // 1. 프로젝트 폴더 선택
        DirectoryDialog dlg = new DirectoryDialog(shell);
        dlg.setText("프로젝트 폴더 선택");
        // open returns null when the user cancels the dialog.
        String folderPath = dlg.open();

        if (folderPath == null) {
            MessageDialog.openInformation(shell, "취소됨", "폴더를 선택하지 않았습니다.");
            return;
        }

        // 2. 선택한 폴더 경로 preference에 저장
        Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
        prefs.put("ebook_project_folder", folderPath);
        try {
            // A flush failure is only printed; the value was already put into the node, so the
            // read below still sees it.
            prefs.flush(); // Preference 값 저장
        } catch (Exception e) { e.printStackTrace(); }

        // 3. 번들 내부 ZIP 리소스 접근
        Bundle bundle = FrameworkUtil.getBundle(getClass());
        URL zipUrl = bundle.getEntry("resources/resource.zip"); // ZIP 경로는 번들 내 상대 경로
        System.out.println("zipUrl : " + zipUrl);

        if (zipUrl == null) {
            MessageDialog.openError(shell, "오류", "번들에 ZIP 파일이 없습니다.");
            return;
        }

        // 4. 포함될 ZIP을 임시 파일로 변환
        URL fileUrl = null;
        try {
            // toFileURL yields a file: URL, extracting the entry to a cache file when the bundle
            // is packed as a jar.
            fileUrl = FileLocator.toFileURL(zipUrl);
        } catch (IOException e) {
            e.printStackTrace();
        }
        File zipFile = new File(fileUrl.getPath()); // 실제 파일 시스템 경로

        // This reads back the folder stored above, so the default path applies only if that value
        // is missing from the node.
        String projectPath = prefs.get("ebook_project_folder", "C:\\1004.GomsBook\\01.EPub");

        System.out.println("ProjectPath : " + projectPath);
        File destDir = new File(projectPath);

        // 5. ZIP → 선택한 폴더에 풀기 (덮어쓰기 확인 포함)
        unzip(zipFile.getAbsolutePath(), destDir.getAbsolutePath(), shell);
        if (unzipFailed) {
            return;
        }

        // 6. Eclipse 프로젝트 등록
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        // The project name is the folder's last segment: picking D:\Books\MyBook creates or reuses
        // a project "MyBook" located at that folder.
        IProject project = root.getProject(destDir.getName());

        try {
            IProjectDescription desc = ResourcesPlugin.getWorkspace().newProjectDescription(project.getName());
            desc.setLocation(new Path(folderPath));

            // The project is created only when absent and opened only when closed, so importing
            // onto an existing project again reuses it.
            if (!project.exists()) project.create(desc, null);
            if (!project.isOpen()) project.open(null);

            // The refresh is needed because unzip writes through java.io, outside the workspace
            // API; without it the new files would not appear as resources.
            project.refreshLocal(IResource.DEPTH_INFINITE, null);
        } catch (CoreException e) {
            e.printStackTrace();
        }

        // 7. 프로젝트 익스플로러 활성화
        partService.showPart("kr.co.galnetra.epub.solution.parts.projectexplorer", EPartService.PartState.ACTIVATE);
    }

    private void unzip(String zipFilePath, String destDir, Shell shell) {
        unzipFailed = false;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry;
            // Both flags last for one extraction. skipAll is tested first, and once either flag is
            // set no further prompt appears.
            boolean overwriteAll = false;
            boolean skipAll = false;

            while ((entry = zis.getNextEntry()) != null) {
                File newFile = new File(destDir, entry.getName());

                if (entry.isDirectory()) {
                    newFile.mkdirs();
                    continue;
                }

                // Creates parent folders for entries whose directory entries are missing or come
                // later in the archive.
                new File(newFile.getParent()).mkdirs();

                if (newFile.exists()) {
                    if (skipAll) continue;
                    if (!overwriteAll) {
                        String[] options = {"덮어쓰기", "건너뛰기", "모두 덮어쓰기", "모두 건너뛰기", "취소"};
                        MessageDialog dialog = new MessageDialog(shell, "파일 충돌", null,
                                "파일이 이미 존재합니다:\n" + newFile.getName() + "\n어떻게 처리하시겠습니까?",
                                MessageDialog.QUESTION, options, 0);
                        // Button index maps to options: 0 overwrite, 1 skip, 2 overwrite all, 3
                        // skip all. Any other value, including the cancel button, leaves unzip
                        // without setting unzipFailed, so execute still registers the project with
                        // the files written so far.
                        int choice = dialog.open();
                        switch (choice) {
                            case 0: break; // 덮어쓰기
                            // Inside the switch, continue applies to the enclosing while loop, so
                            // the entry is left unread and getNextEntry moves past it.
                            case 1: continue; // 건너뛰기
                            case 2: overwriteAll = true; break;
                            case 3: skipAll = true; continue;
                            default: return; // 취소
                        }
                    }
                }

                try (FileOutputStream fos = new FileOutputStream(newFile)) {
                    byte[] buffer = new byte[4096];
                    int len;
                    // read returns -1 at the end of the current entry, so only that entry's bytes
                    // are copied into the file.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                }
                zis.closeEntry();
            }

        } catch (IOException e) {
            e.printStackTrace();
            unzipFailed = true;
            MessageDialog.openError(shell, "오류", "압축 해제 중 오류가 발생했습니다:\n" + e.getMessage());
        }
    }
}
