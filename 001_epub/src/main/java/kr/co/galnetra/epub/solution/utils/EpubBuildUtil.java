/*
 * Gathers the project-layout and document helpers behind EPUB editing. Path builders combine the
 * preference install path and project name with the OEBPS layout. Workspace helpers register, open
 * and fill the project, a generator produces new XHTML documents, and parsers handle spine hrefs,
 * body content and EPUBCheck output. Paths are recomputed from preferences on every call, so a
 * change of project name takes effect at once. createNextChapterFile ties several of these
 * together: it numbers the file, writes the template output, refreshes the workspace and registers
 * the file in content.opf through addToOpfIfXhtml.
 */
package kr.co.galnetra.epub.solution.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.galnetra.epub.solution.constants.EpubConstants;
import kr.co.galnetra.epub.solution.preferences.EpubPreferenceManager;
import kr.co.galnetra.epub.solution.quiz.QuizConfig;
import kr.co.galnetra.epub.solution.ui.EpubErrorItem;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IStructuredSelection;

public class EpubBuildUtil {

	// 새 XHTML 문서 템플릿
	public enum TemplateType { BLANK, CHAPTER, COVER, QUIZ }

	// 문서 디자인 스타일 (body 의 class 로 들어간다)
	public enum DesignStyle { CLASSIC, MODERN }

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
		// A missing project is created with its location pointing at the install-path folder, so
		// the workspace links to the files already there rather than copying them.
		if (!project.exists()) {
			IProjectDescription desc = ws.newProjectDescription(projectName);
			desc.setLocation(new Path(new File(installPath, projectName).getAbsolutePath()));
			project.create(desc, null);
		}
		if (!project.isOpen()) {
			project.open(null);
		}
		// A full refresh picks up files written to disk outside the workspace.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		return project;
	}

	// 번들 이름 (번들 자원을 찾을 때 쓴다)
	public static String getProjectName() {
		// Returns the bundle id, not the preference project name that getProjectFullPath and
		// getIProject use.
		return EpubConstants.BUNDLE_ID;
	}

	// 설치 경로/프로젝트명 폴더를 만든다
	public void createProjectFolder(String projectPath, String projectName) {
		// mkdirs also creates missing parent folders; its result is ignored.
		new File(projectPath, projectName).mkdirs();
	}

	// EPUB 프로젝트의 OEBPS 아래 폴더 경로 (예: "Text")
	public static String getProjectOEBPSSubFolder(String sub) {
		return getProjectFullPath() + File.separator + "OEBPS" + File.separator + sub;
	}

	// 현재 EPUB 프로젝트(워크스페이스 프로젝트)의 폴더
	public static IFolder getProjectIFolder(String rel) {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(EpubPreferenceManager.getInstance().getProjectName()).getFolder(rel);
	}

	public static IFolder getTextFolder(IProject project) {
		return project.getFolder("OEBPS/Text");
	}

	public static boolean isTextFolder(IFolder folder) {
		return "Text".equalsIgnoreCase(folder.getName());
	}

	public static void ensureFolder(IFolder folder) throws CoreException {
		if (folder.exists()) return;
		// Recurses up to the first existing ancestor, then creates folders top-down; it stops at
		// the project, whose parent is not an IFolder.
		if (folder.getParent() instanceof IFolder parent) {
			ensureFolder(parent);
		}
		folder.create(true, true, null);
	}

	public static String ensureXhtmlExt(String name) {
		String n = name.trim();
		// Trims first and checks the extension case-insensitively: " ch1 " becomes ch1.xhtml,
		// while A.XHTML stays as is.
		return n.toLowerCase().endsWith(".xhtml") ? n : n + ".xhtml";
	}

	// 선택(IStructuredSelection, 탐색기 노드, IFile 등)에서 파일을 꺼낸다
	public static Optional<IFile> fileOf(Object sel) {
		Object element = sel instanceof IStructuredSelection s ? s.getFirstElement() : sel;
		// Accepts a selection, a single object or null; when no element adapts to a file, the
		// Optional is empty.
		return Optional.ofNullable(Adapters.adapt(element, IFile.class)); // 탐색기 노드는 IAdaptable
	}

	// Text 폴더의 xhtml 파일을 content.opf 의 manifest(와 spine)에 넣는다
	public static void addToOpfIfXhtml(IProject project, String fileName, boolean addToSpine, boolean scripted, boolean linearNo) {
		if (!fileName.toLowerCase().endsWith(".xhtml")) return;
		IFile opf = project.getFile("OEBPS/content.opf");
		// The manifest id is the file name with each non-alphanumeric character turned into _, so
		// chapter1.xhtml gives chapter1_xhtml.
		OpfNcxUpdater.addFileToOpf(opf, fileName.replaceAll("[^a-zA-Z0-9]", "_"), "Text/" + fileName,
				OpfNcxUpdater.getMediaType(fileName), addToSpine, scripted, linearNo);
	}

	// Text 폴더에 다음 번호의 chapterN.xhtml 을 만들고 content.opf 에 넣는다. 만든 파일명을 돌려준다
	public static String createNextChapterFile(File textFolder) {
		int next = 1;
		Pattern p = Pattern.compile("chapter(\\d+)\\.xhtml");
		for (String name : textFolder.list()) {
			Matcher m = p.matcher(name);
			// Takes the highest number plus one, with a minimum of 1: with chapter1 and chapter3
			// present the result is chapter4, so gaps aren't filled. Only exact lowercase
			// chapterN.xhtml names count.
			if (m.matches()) next = Math.max(next, Integer.parseInt(m.group(1)) + 1);
		}
		String fileName = "chapter" + next + ".xhtml";
		File file = new File(textFolder, fileName);
		try (InputStream in = template(TemplateType.CHAPTER, DesignStyle.CLASSIC, "Chapter " + next)) {
			Files.write(file.toPath(), in.readAllBytes());
			IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(file.toURI());
			if (files.length > 0) {
				// The parent is refreshed so the workspace knows the new file before it is added
				// to the OPF. A file outside the workspace is written but not registered.
				files[0].getParent().refreshLocal(IResource.DEPTH_ONE, null);
				addToOpfIfXhtml(files[0].getProject(), fileName, true, false, false);
			}
		} catch (IOException | CoreException e) {
			e.printStackTrace();
		}
		// The name is returned even if writing failed, since errors are only printed.
		return fileName;
	}

	// 새 XHTML 문서 내용
	public static InputStream template(TemplateType type, DesignStyle style, String titleOrNum) {
		String title = switch (type) {
			case COVER -> "표지";
			// titleOrNum matters only for CHAPTER; a blank or null value falls back to Chapter.
			case CHAPTER -> titleOrNum == null || titleOrNum.isBlank() ? "Chapter" : titleOrNum;
			case QUIZ -> "퀴즈";
			default -> "새 문서";
		};
		StringBuilder body = new StringBuilder();
		switch (type) {
			case COVER -> body.append("  <section epub:type=\"cover\" id=\"cover\">\n    <h1>").append(escape(title)).append("</h1>\n  </section>\n");
			case CHAPTER -> body.append("  <section epub:type=\"chapter\" id=\"chapter\">\n    <h1>").append(escape(title))
					.append("</h1>\n    <p>내용을 입력하세요.</p>\n  </section>\n");
			case QUIZ -> {
				// QUIZ takes the first question of QuizConfig.sample(1, 4) and lists its choices
				// as an ordered list.
				QuizConfig.Question q = QuizConfig.sample(1, 4).questions.get(0);
				body.append("  <section epub:type=\"assessment\" id=\"quiz\">\n    <h1>퀴즈</h1>\n    <p>").append(escape(q.title)).append("</p>\n    <ol>\n");
				for (String choice : q.choices) {
					body.append("      <li>").append(escape(choice)).append("</li>\n");
				}
				body.append("    </ol>\n  </section>\n");
			}
			default -> body.append("  <p></p>\n");
		}
		String xhtml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html>\n"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\" xml:lang=\"ko\" lang=\"ko\">\n"
				+ "<head>\n  <title>" + escape(title) + "</title>\n</head>\n"
				+ "<body class=\"" + style.name().toLowerCase() + "\">\n" + body + "</body>\n</html>\n";
		return new ByteArrayInputStream(xhtml.getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String s) {
		// & is replaced first so the ampersands of the later entities aren't escaped again. Quotes
		// are left alone, which fits because the text only goes into element content.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// 현재 EPUB 프로젝트(환경설정의 프로젝트명인 워크스페이스 프로젝트). 없거나 닫혀 있으면 null
	public static IProject getIProject() {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(EpubPreferenceManager.getInstance().getProjectName());
		return project.exists() && project.isOpen() ? project : null;
	}

	// OEBPS/content.opf 경로
	public static String getProjectOEBPSContentOpfFile() {
		return getProjectFullPath() + File.separator + "OEBPS" + File.separator + "content.opf";
	}

	// Text 폴더의 목차(nav.xhtml), 그림 목록(loi.xhtml), 표 목록(lot.xhtml) 경로
	public static String getProjectOEBPSNavFile() {
		return getProjectOEBPSSubFolder("Text") + File.separator + "nav.xhtml";
	}

	public static String getProjectOEBPSLoiFile() {
		return getProjectOEBPSSubFolder("Text") + File.separator + "loi.xhtml";
	}

	public static String getProjectOEBPSLotFile() {
		return getProjectOEBPSSubFolder("Text") + File.separator + "lot.xhtml";
	}

	// 프로젝트의 OEBPS/content.opf
	public static File findContentOpf(IProject project) {
		return new File(project.getLocation().toFile(), "OEBPS/content.opf");
	}

	// spine 의 href (content.opf 기준 상대 경로) 를 파일로 바꾼다 (#조각은 뗀다)
	public static List<File> resolveSpineFiles(File opf, List<String> hrefs) {
		List<File> files = new ArrayList<>();
		for (String href : hrefs) {
			int hash = href.indexOf('#');
			// Drops the fragment: Text/a.xhtml#p1 resolves to Text/a.xhtml beside content.opf.
			files.add(new File(opf.getParentFile(), hash >= 0 ? href.substring(0, hash) : href));
		}
		return files;
	}

	// XHTML 의 <body> 안쪽 내용 (body 가 없으면 null)
	public static String extractBodyInner(String xhtml) {
		// The match is case-insensitive and spans lines, and the greedy group runs to the last
		// </body>.
		Matcher m = Pattern.compile("(?is)<body\\b[^>]*>(.*)</body\\s*>").matcher(xhtml);
		return m.find() ? m.group(1) : null;
	}

	// EPUB 프로젝트의 OEBPS 폴더
	public static String getProjectOEBPSFolder() {
		return getProjectFullPath() + File.separator + "OEBPS";
	}

	// EPUBCheck 출력 줄 "LEVEL(CODE): 경로(줄,칸): 메시지" 들을 EpubErrorItem 으로 (위치가 없으면 "경로: 메시지", 줄/칸 -1)
	public static List<EpubErrorItem> parseEpubErrorAll(List<String> lines) {
		Pattern withPos = Pattern.compile("^(\\w+)\\(([^)]*)\\):\\s*(.*?)\\((-?\\d+),(-?\\d+)\\):\\s*(.*)$");
		Pattern noPos = Pattern.compile("^(\\w+)\\(([^)]*)\\):\\s*(.*?):\\s+(.*)$");
		List<EpubErrorItem> items = new ArrayList<>();
		for (String line : lines) {
			Matcher m = withPos.matcher(line);
			Matcher n = noPos.matcher(line);
			if (m.matches()) {
				// file and fileFullPath both receive the same path text.
				items.add(new EpubErrorItem(items.size() + 1, m.group(1), m.group(2), m.group(3),
						Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), m.group(6), m.group(3)));
			} else if (n.matches()) {
				items.add(new EpubErrorItem(items.size() + 1, n.group(1), n.group(2), n.group(3), -1, -1, n.group(4), n.group(3)));
			}
		}
		return items;
	}

	// 경로를 OEBPS 앞과 OEBPS 부터로 나눈다: ".../book.epub/OEBPS/Text/a.xhtml" -> {".../book.epub/", "OEBPS/Text/a.xhtml"}
	public static String[] splitPathAtOEBPS(String p) {
		String path = p == null ? "" : p.replace("\\", "/");
		int idx = path.indexOf("OEBPS/");
		// Splits at the first OEBPS/. Null gives two empty strings, and a path without OEBPS/ goes
		// whole into the second element.
		return idx < 0 ? new String[] { "", path } : new String[] { path.substring(0, idx), path.substring(idx) };
	}

	// EPUB 프로젝트의 OEBPS/Audio 폴더 (TTS mp3)
	public static String getProjectAudioPath() {
		return getProjectOEBPSSubFolder("Audio");
	}

	// Google TTS 서비스 계정 키 파일 = 설치 경로/epubtts/<키 파일>
	public static String getProjectTtsKeyPath() {
		// Built from the install path, not the project folder.
		return new File(new File(getProjectPath(), EpubConstants.EPUB_TTS_FOLDER_PATH), EpubConstants.EPUB_TTS_KEY).getPath();
	}

	// EPUB 프로젝트의 OEBPS/Styles 아래 CSS 파일 경로
	public static String getProjectOEBPSCSSFile(String name) {
		return getProjectOEBPSSubFolder("Styles") + File.separator + name;
	}
}
