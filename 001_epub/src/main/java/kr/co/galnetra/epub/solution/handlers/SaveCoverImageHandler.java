/*
 * Lets the user pick a local file, copies it into OEBPS/Images of the project named in the
 * preferences, adds an entry for it to OEBPS/content.opf through OpfNcxUpdater, and refreshes the
 * project explorer. A same-named existing file stops the command with a warning before anything is
 * copied, and a copy or OPF failure is reported in an error dialog.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import kr.co.galnetra.epub.managers.EpubPartManager;
import kr.co.galnetra.epub.solution.preferences.EpubPreferenceManager;
import kr.co.galnetra.epub.solution.utils.OpfNcxUpdater;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

public class SaveCoverImageHandler {
	@Execute
	public void execute(EPartService partService, EModelService modelService, MApplication application) {
		FileDialog fileDialog = new FileDialog(
				Display.getDefault().getActiveShell(),
				SWT.OPEN);
		fileDialog.setText("Select File to Add");
		// open returns null when the user cancels, which ends the command silently.
		String selectedFilePath = fileDialog.open();
		if (selectedFilePath != null) {
			File sourceFile = new File(selectedFilePath);
			if (!sourceFile.exists())
				return;

			String projectName = EpubPreferenceManager.getInstance().getProjectName();
			IProject destProject = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			// 선택 파일을 추가/복사할 대상 폴더
			IFolder destFolder = destProject.getFolder("OEBPS/Images");
			IFile newFile = (IFile) destFolder.getFile(new Path(sourceFile.getName()));
			try {
				if (newFile.exists()) {
					MessageDialog.openWarning(
							Display.getDefault().getActiveShell(),
							"File Exists",
							"파일이 이미 존재합니다: " + newFile.getName());
					return;
				}

				// 파일 복사
				try (FileInputStream in = new FileInputStream(sourceFile)) {
					newFile.create(in, true, null);
				}

				// Builds the path relative to OEBPS: "OEBPS/Images" plus "cover.jpg" gives
				// "OEBPS/Images/cover.jpg", and cutting the first six characters leaves
				// "Images/cover.jpg".
				String href = destFolder.getProjectRelativePath().append(newFile.getName()).toString()
						.substring("OEBPS/".length());

				// Every character outside ASCII letters, digits and Hangul syllables becomes an
				// underscore, so "cover.jpg" gets the id "cover_jpg".
				String id = newFile.getName().replaceAll("[^a-zA-Z0-9가-힣]", "_");
				// Spine and scripted flags are set only for .xhtml names, so an image is passed
				// with both false.
				boolean isXhtml = newFile.getName().toLowerCase().endsWith(".xhtml");
				boolean addToSpine = isXhtml;
				boolean addToScripted = isXhtml;
				OpfNcxUpdater.addFileToOpf(/* 선택된 프로젝트 정보 */destProject.getFile("OEBPS/content.opf"),
						id,
						href,
						OpfNcxUpdater.getMediaType(newFile.getName()),
						addToSpine,
						addToScripted,
						false);

				EpubPartManager.getInstance().refreshProjectExplorer(partService, newFile.getName());

			} catch (CoreException | IOException ex) {
				MessageDialog.openError(
						Display.getDefault().getActiveShell(),
						"Error",
						"파일 복사 실패: " + ex.toString());
			}
		}
	}
}
