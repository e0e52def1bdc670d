/*
 * Gives one shared access point to the same instance-scope preference node that ColorPreference
 * uses. It is a lazily created singleton whose getters read keys with fallback defaults, and whose
 * put writes and flushes at once. The publish-information getters take their keys and defaults
 * from EpubPreferencePage constants, while ISBN and publishing date fall back to an empty string.
 */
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
		// The instance is created on the first call and reused afterwards.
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
		// Joins the publish folder preference, or its built-in Windows default, with the project
		// name: publish folder D:\Pub and name Book give D:\Pub\Book.
		return new File(prefs.get("ebook_publish_folder", "C:\\1004.GomsBook\\02.Publish"), getProjectName()).getPath();
	}

	public String get(String key, String def) {
		return prefs.get(key, def);
	}

	public void put(String key, String value) {
		prefs.put(key, value);
		// Flushing after every put stores the value at once; a flush failure is only printed, and
		// the in-memory value stays set.
		try {
			prefs.flush();
		} catch (org.osgi.service.prefs.BackingStoreException e) {
			e.printStackTrace();
		}
	}

	// 출판정보 (환경설정 > 출판정보 에서 저장, EpubPreferencePage 의 키와 기본값)
	public String getProjectAuthor() {
		return prefs.get(EpubPreferencePage.KEY_PROJECT_AUTHOR, EpubPreferencePage.DEFAULT_PROJECT_AUTHOR);
	}

	public String getProjectBookTitle() {
		return prefs.get(EpubPreferencePage.KEY_PROJECT_BOOK_TITLE, EpubPreferencePage.DEFAULT_PROJECT_BOOK);
	}

	public String getProjectPublisherName() {
		return prefs.get(EpubPreferencePage.KEY_PROJECT_PUBLISHER_NAME, EpubPreferencePage.DEFAULT_PROJECT_PUBLISHER_NAME);
	}

	public String getProjectPublishingHouseName() {
		return prefs.get(EpubPreferencePage.KEY_PROJECT_PUBLISHING_HOUSE_NAME, EpubPreferencePage.DEFAULT_PROJECT_PUBLISHING_HOUSE_NAME);
	}

	public String getProjectPublishingHouseAddr() {
		return prefs.get(EpubPreferencePage.KEY_PROJECT_PUBLISHING_HOUSE_ADDR, EpubPreferencePage.DEFAULT_PROJECT_PUBLISHING_HOUSE_ADDR);
	}

	public String getProjectPublishingHouseTel() {
		return prefs.get(EpubPreferencePage.KEY_PROJECT_PUBLISHING_HOUSE_TEL, EpubPreferencePage.DEFAULT_PROJECT_PUBLISHING_HOUSE_TEL);
	}

	public String getProjectPublishingHouseEmail() {
		return prefs.get(EpubPreferencePage.KEY_PROJECT_PUBLISHING_HOUSE_EMAIL, EpubPreferencePage.DEFAULT_PROJECT_PUBLISHING_HOUSE_EMAIL);
	}

	public String getProjectPublishingISBN() {
		return prefs.get(EpubPreferencePage.KEY_PROJECT_PUBLISH_ISBN, "");
	}

	public String getProjectPublishingDate() {
		return prefs.get(EpubPreferencePage.KEY_PROJECT_PUBLISH_DATE, "");
	}
}
