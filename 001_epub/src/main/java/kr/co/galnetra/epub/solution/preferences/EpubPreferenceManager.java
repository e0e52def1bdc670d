package kr.co.galnetra.epub.solution.preferences;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.Preferences;

public class EpubPreferenceManager {

	private static EpubPreferenceManager instance;

	private final Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");

	private EpubPreferenceManager() {
	}

	public static EpubPreferenceManager getInstance() {
		if (instance == null) {
			instance = new EpubPreferenceManager();
		}
		return instance;
	}

	// 설치 경로
	public String getProjectPath() {
		return prefs.get("ebook_project_folder", "C:\\1004.GomsBook\\01.EPub");
	}

	// 프로젝트명
	public String getProjectName() {
		return prefs.get("ebook_project_name", "GomsBook");
	}
}
