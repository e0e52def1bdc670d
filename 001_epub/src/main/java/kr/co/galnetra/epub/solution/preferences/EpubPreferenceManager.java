package kr.co.galnetra.epub.solution.preferences;

import java.io.File;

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

	// 출판 폴더/프로젝트명 (PublishEpubHandler 가 .epub 을 쓰는 곳)
	public String getPublishFullPath() {
		return new File(prefs.get("ebook_publish_folder", "C:\\1004.GomsBook\\02.Publish"), getProjectName()).getPath();
	}
}
