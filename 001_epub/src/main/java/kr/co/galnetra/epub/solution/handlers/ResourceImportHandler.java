/*
 * Extracts a ZIP archive shipped inside the plug-in into a project folder taken from instance
 * preferences, then registers that folder as a workspace project, opens it, refreshes it and shows
 * the project explorer part. execute drives the flow and calls unzip, which reports failure back
 * only through the unzipFailed field, so the field must be read right after unzip returns. When an
 * extracted file already exists, unzip asks the user about each one and can remember an
 * overwrite-all or skip-all choice for the rest of the archive.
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
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.prefs.Preferences;

public class ResourceImportHandler {
	/**
	 * Reset to false at the start of each unzip call and set to true on an IOException; execute
	 * stops before touching the workspace when it is true.
	 */
	private boolean unzipFailed;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, EPartService partService) {
		// 1. 번들 내부 zip 파일 경로
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		// getEntry returns null when the bundle holds no such entry, which ends the command with
		// an error dialog.
		URL zipUrl = bundle.getEntry("resources/resource.zip");
		if (zipUrl == null) {
			MessageDialog.openError(shell, "오류", "번들에 ZIP 파일이 없습니다.");
			return;
		}

		// 2. 번들 내부 zip 파일을 로컬 파일 경로로 변환
		URL fileUrl = null;
		try {
			// toFileURL gives a file: URL for the entry, extracting it to a local cache first when
			// the bundle is packed as a jar, so that FileInputStream can later open it by path.
			fileUrl = FileLocator.toFileURL(zipUrl);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		File zipFile = new File(fileUrl.getPath());

		Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
		// Both keys fall back to built-in defaults when no preference has been stored.
		String projectFolderPath = prefs.get("ebook_project_folder", "C:\\1004.GomsBook\\01.EPub");
		String projectFolderName = prefs.get("ebook_project_name", "GomsBook");

		// 3. 압축 해제 대상 폴더
		String projectFullPath = projectFolderPath + "/" + projectFolderName;
		// Two forms of the same location: projectFullPath feeds the File used by unzip, while this
		// one uses the platform separator for the project description. Folder "D:\books" and name
		// "Novel" give "D:\books/Novel" and, on Windows, "D:\books\Novel".
		String workspacePath = projectFolderPath + File.separator + projectFolderName;
		System.out.println("📄 projectFolderPath: " + projectFolderPath);
		System.out.println("📄 projectFolderName: " + projectFolderName);
		System.out.println("📄 projectFullPath: " + projectFullPath);
		System.out.println("📄 workspacePath: " + workspacePath);
		File destDir = new File(projectFullPath);

		// 4. 압축 해제
		unzip(zipFile.getAbsolutePath(), destDir.getAbsolutePath(), shell);
		if (unzipFailed) {
			return;
		}

		// 프로젝트 갱신
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// The project takes the folder name, so the workspace project maps onto the extracted
		// folder.
		IProject project = root.getProject(projectFolderName);
		try {
			IProjectDescription desc = ResourcesPlugin.getWorkspace().newProjectDescription(project.getName());
			// Setting the location links the project to the extracted folder instead of placing it
			// inside the workspace directory.
			desc.setLocation(new Path(workspacePath));
			// Create and open are each skipped when already done, so importing again over an
			// existing project only refreshes it.
			if (!project.exists()) {
				project.create(desc, null);
			}
			if (!project.isOpen()) {
				project.open(null);
			}
			System.out.println("📄 project.toString(): " + project.toString());
			partService.showPart("kr.co.galnetra.epub.solution.parts.projectexplorer", EPartService.PartState.ACTIVATE);
			// The refresh lets the workspace pick up files written through java.io rather than
			// through the resources API.
			project.refreshLocal(IResource.DEPTH_INFINITE, null);

		} catch (CoreException e) {
			System.out.println("📄 e.toString(): " + e.toString());
			e.printStackTrace();
		}

		// Shown again here so the explorer is activated even when a CoreException skipped the
		// earlier call.
		partService.showPart("kr.co.galnetra.epub.solution.parts.projectexplorer", EPartService.PartState.ACTIVATE);

	}

	/**
	 * Streams archive entries one at a time and writes each under destDirPath; directory entries
	 * are created directly, and file entries get their parent folders made first.
	 */
	private void unzip(String zipFilePath, String destDirPath, Shell shell) {
		unzipFailed = false;
		// One-element arrays keep the user's "all" choices across loop iterations.
		final boolean[] overwriteAll = { false };
		final boolean[] skipAll = { false };

		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath))) {
			ZipEntry zipEntry;
			while ((zipEntry = zis.getNextEntry()) != null) {
				File newFile = new File(destDirPath, zipEntry.getName());

				// Handle directories
				if (zipEntry.isDirectory()) {
					newFile.mkdirs();
				} else {
					// Ensure parent directories exist for files
					new File(newFile.getParent()).mkdirs();

					// Check if file exists and handle conflict
					if (newFile.exists()) {
						// After a skip-all choice, every later conflict is skipped without asking;
						// overwrite-all suppresses the dialog and falls through to writing.
						if (skipAll[0])
							continue;
						if (!overwriteAll[0]) {
							String[] options = { "덮어쓰기", "건너뛰기", "모두 덮어쓰기", "모두 건너뛰기", "취소" };
							MessageDialog dialog = new MessageDialog(shell, "파일 충돌", null,
									"파일이 이미 존재합니다:\n" + newFile.getName() + "\n어떻게 처리하시겠습니까?", MessageDialog.QUESTION,
									options, 0);
							// The returned index follows the order of the options array; index 4,
							// and any value outside 0 to 3, leaves unzip at once.
							int result = dialog.open();

							switch (result) {
							case 0: // 덮어쓰기
								break;
							case 1: // 건너뛰기
								continue;
							case 2: // 모두 덮어쓰기
								overwriteAll[0] = true;
								break;
							case 3: // 모두 건너뛰기
								skipAll[0] = true;
								continue;
							default: // 취소
								// Remaining entries are not extracted; files already written stay
								// on disk.
								return;
							}
						}
					}

					// Write file
					try (FileOutputStream fos = new FileOutputStream(newFile)) {
						byte[] buffer = new byte[4096];
						int len;
						// read returns -1 at the end of the current entry, so this loop copies
						// exactly one entry's bytes.
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
					}
					zis.closeEntry();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			unzipFailed = true;
			MessageDialog.openError(shell, "오류", "압축 해제 중 오류가 발생했습니다:\n" + e.getMessage());
		}
	}
}
