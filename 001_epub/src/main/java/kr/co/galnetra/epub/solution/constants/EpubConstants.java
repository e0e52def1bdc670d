/*
 * Holds shared compile-time string constants: default publisher details, workbench element and
 * command IDs, resource and file names, Korean UI labels, an event topic and license result
 * messages. Because static final String values are inlined into the classes that use them,
 * changing one requires recompiling every user, not just this class.
 */
package kr.co.galnetra.epub.solution.constants;

public class EpubConstants {
	/**
	 * License product key and bundle identifier, used as plain literals wherever they are
	 * referenced.
	 */
	public static final String PROJECT_LICENSE_PRODUCT = "GOMSBOOK_PRO";
	public static final String BUNDLE_ID 				="epubtest03";
	public static final String SOLUTIONNAME           = "GomsBook Editor";	
	public static final String PROJECT_BOOK_NAME      = "";
	/**
	 * Author, publisher and publishing-house contact strings, kept as constants so every reference
	 * receives the same text.
	 */
	public static final String PROJECTAUTHOR     = "홍길동";
	public static final String PROJECTPUBLISHER_NAME = "홍길동";	
	public static final String PUBLISHING_HOUSE_NAME = "예시출판사";
	public static final String PUBLISHING_HOUSE_ADDR = "서울시 샘플구 예시로 1, 1동 101호";
	public static final String PUBLISHING_HOUSE_TEL = "010-0000-0000";
	public static final String PUBLISHING_HOUSE_EMAIL = "contact@publisher.example";
	
	// EPUB Project ID 정보.
	public static final String EPUB_NODE = "kr.co.galnetra.epub.solution";
	/**
	 * Each ID starts with the EPUB_NODE text but is written as a full literal instead of being
	 * built from it, so changing the prefix means editing every line.
	 */
	public static final String EPUB_MAIN_PARTSASHCONTAINER =  "kr.co.galnetra.epub.solution.partsashcontainer.main";
	public static final String EPUB_EDITORPART = "kr.co.galnetra.epub.solution.parts.epubeditorpart";
	public static final String EPUB_EDITPARTSTACK = "kr.co.galnetra.epub.solution.parts.editpartstack";
	public static final String EPUB_PREVIEWPART = "kr.co.galnetra.epub.solution.parts.previewpart";
	public static final String EPUB_PREVIEW_PARTSTACK = "kr.co.galnetra.epub.solution.parts.previewpartstack";
	public static final String EPUB_PROJECTEXPLOERER ="kr.co.galnetra.epub.solution.parts.projectexplorer";
	public static final String EPUB_AIHTMLVIEWERPART = "kr.co.galnetra.epub.solution.parts.aihtmlviewerpart";
	public static final String EPUB_AIVIEWERPART = "kr.co.galnetra.epub.solution.parts.aiviewerpart";
	public static final String EPUB_IMAGE_PREVIEW_PART = "kr.co.galnetra.epub.solution.parts.epubimagepreviewpart";
	public static final String EPUB_TREEVIEWER = "kr.co.galnetra.epub.solution.parts.epubtreeviewer";
	public static final String EPUB_TTS_PART_ID = "kr.co.galnetra.epub.solution.parts.tts";
	public static final String EPUB_AI_IMAGE_PART_ID = "kr.co.galnetra.epub.solution.parts.image";
	public static final String EPUB_AI_IMAGEFX_PART_ID = "kr.co.galnetra.epub.solution.parts.aiimagefx";
	public static final String EPUB_AI_GOOGLE_TTS_PART_ID = "kr.co.galnetra.epub.solution.parts.aigoogletts";	
	public static final String EPUB_CHECK_PART = "kr.co.galnetra.epub.solution.parts.epubcheckresultpart";
	public static final String EPUB_OPFSPINE_PART = "kr.co.galnetra.epub.solution.parts.epubopfspinepart";
	
	/**
	 * Same parts prefix as the IDs above, though named without the EPUB_ prefix.
	 */
	public static final String SMIL_TREEVIEWER = "kr.co.galnetra.epub.solution.parts.smiltreeviewer";
	// Project 관련 파일
	public static final String EPUB_INSTALL_FILE = "install.status";	
	public static final String EPUB_LICENSE_FILE = "gomsbook.lic";
	public static final String EPUB_SOLUTION_NAME = "GomsBook Editor";
	/**
	 * Relative resource paths; the zip name repeats the EPUB_CHECK_VERSION text, so the two must
	 * be changed together.
	 */
	public static final String EPUB_RESOURCES_DATA = "resources/resource.zip";	
	public static final String EPUB_CHECK_DATA = "resources/epubcheck-5.2.1.zip";	
	public static final String EPUB_CHECK_VERSION = "epubcheck-5.2.1";
	public static final String EPUB_TTS_FOLDER_PATH = "epubtts";
	public static final String EPUB_TTS_KEY = "kocogomsbook-4d5c74557f69.json";
	
	/**
	 * Package document name matched exactly, so an OPF stored under another name does not match
	 * this constant.
	 */
	public static final String FILE_CONTENT_OPF = "content.opf";

	//EPUB Editor
	public static final String EPUB_COMMAND_ID_QUOTEMAIN = "kr.co.galnetra.epub.solution.command.openepubquotemain";
	//Text 정보
	public static final String EPUB_TEXT_IFILE = "iFile";
	/**
	 * Korean labels meaning title, subtitle, content, image path, image description and author
	 * name.
	 */
	public static final String EPUB_TITLE_TXT = "제목";
	public static final String EPUB_SUBTITLE_TXT = "부제";
	public static final String EPUB_CONTENT_TXT = "내용";
	public static final String EPUB_IMAGE_PATH_TXT = "이미지경로";
	public static final String EPUB_IMAGE_ALT_TXT = "이미지설명";
	public static final String EPUB_AUTHOR_TXT = "저자명";
	public static final String EPUB_TOC_TITLE   ="EPUB 목차보기";
	//button
	public static final String BTN_SAVE_TXT = "저장";
	public static final String BTN_PREVIEW_TXT = "미리보기";
	public static final String BTN_FILE_SEARCH_TXT = "찾기...";
	//dialog
	public static final String DIALOG_TITLE_PUBLISH_INFO = "환경설정 > 출판정보";
	//환경설정
	public static final String TITLE_PUBLISH_INFO = "출판정보";
	public static final String TITLE_XHTML_INFO = "페이지설정";
	public static final String TITLE_FONT_INFO = "폰트설정";

	//welcome message
	public static final String EPUB_WELCOME_TXT = "Welcome GomsBook Editor";

	// menu
	public static final String BROKER_MENU_REFRESH ="project_explorer/refresh";

	/**
	 * Korean license messages: success, invalid license, expired, and mismatched email, device or
	 * product, plus a failure while saving the license file. The numeric suffix in each name is
	 * the only key separating them.
	 */
	public static final String ERROR_LICENSE_200 = "라이선스 검증 성공입니다.";
	public static final String ERROR_LICENSE_301 = "라이선스 검증 실패입니다. 올바른 라이선스를 넣어주세요";
	public static final String ERROR_LICENSE_302 = "해당 라이선스가 만료되었습니다.";
	public static final String ERROR_LICENSE_303 = "해당 라이선스의 이메일이 틀립니다.";
	public static final String ERROR_LICENSE_304 = "해당 라이선스의 디바이스값이 틀립니다.";
	public static final String ERROR_LICENSE_305 = "해당 라이선스의 제품값이 틀립니다.";
	public static final String ERROR_LICENSE_901 = "라이선스 파일 저장 중 오류가 발생했습니다.";	

}
