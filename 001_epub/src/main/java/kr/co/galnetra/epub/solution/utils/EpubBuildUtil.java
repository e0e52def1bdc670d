package kr.co.galnetra.epub.solution.utils;

import java.io.File;

import kr.co.galnetra.epub.solution.preferences.EpubPreferenceManager;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

public class EpubBuildUtil {

	// 설치 경로 (환경설정 ebook_project_folder)
	public static String getProjectPath() {
		return EpubPreferenceManager.getInstance().getProjectPath();
	}

	// EPUB 프로젝트 폴더 = 설치 경로/프로젝트명
	public static String getProjectFullPath() {
		return new File(getProjectPath(), EpubPreferenceManager.getInstance().getProjectName()).getPath();
	}

	// 설치 경로/프로젝트명 폴더를 워크스페이스 프로젝트로 등록하고 연다
	public static IProject openProject(String installPath, String projectName) throws CoreException {
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		IProject project = ws.getRoot().getProject(projectName);
		if (!project.exists()) {
			IProjectDescription desc = ws.newProjectDescription(projectName);
			desc.setLocation(new Path(new File(installPath, projectName).getAbsolutePath()));
			project.create(desc, null);
		}
		if (!project.isOpen()) {
			project.open(null);
		}
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		return project;
	}
}
