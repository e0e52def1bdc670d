/*
 * Lets the user pick or name a folder, creates it if needed, and turns it into an EPUB workspace
 * project. `execute` hands the folder to `openProject`. `openProject` stores the folder name in
 * the plugin's instance preferences, then runs `createProjectFile`, which builds the folder layout
 * and calls `registProject` to create or open the workspace project. Only after that does it ask
 * the project explorer part to reset its project name and hide every part tagged "Editor".
 * Existing files and folders are never overwritten, so choosing an existing project folder only
 * fills in what is missing.
 */
package kr.co.galnetra.epub.solution.handlers;

import jakarta.inject.Inject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kr.co.galnetra.epub.solution.parts.ProjectExplorerPart;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class NewProjectOpenHandler {

	/**
	 * Used both to look up the explorer part by id and to hide editor parts.
	 */
	@Inject
	EPartService partService;

	/**
	 * Together with `application`, lets `closeAllEditors` search the whole application model for
	 * parts.
	 */
	@Inject
	private EModelService modelService;

	@Inject
	private MApplication application;

	/**
	 * A null result from the dialog means the user cancelled, and nothing happens.
	 */
	@Execute
	public void execute(Shell shell) {

		// 폴더 선택 다이얼로그
		DirectoryDialog dialog = new DirectoryDialog(shell, SWT.OPEN);
		dialog.setText("프로젝트 폴더 선택");
		dialog.setMessage("기존 폴더를 선택하거나 새 폴더 이름을 입력하세요.");

		String selectedPath = dialog.open();
		if (selectedPath != null) {
			File projectDir = new File(selectedPath);

			// 디렉토리가 없으면 생성
			if (!projectDir.exists()) {
				// `mkdirs` also creates missing parents; a false result stops the handler before
				// anything is written or stored.
				boolean created = projectDir.mkdirs();
				if (!created) {
					showError(shell, "폴더를 생성할 수 없습니다: " + selectedPath);
					return;
				}
			}

			// 여기서 프로젝트 폴더 사용
			openProject(projectDir);
		}
	}

	/**
	 * The message box is modal, so `execute` returns only after the user dismisses it.
	 */
	private void showError(Shell shell, String message) {
		MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
		box.setMessage(message);
		box.setText("오류");
		box.open();
	}

	private void openProject(File projectDir) {
		System.out.println("선택한 프로젝트 폴더: " + projectDir.getAbsolutePath());
		System.out.println("선택한 프로젝트 폴더: " + projectDir.getName());

		Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");

		try {
			// Only the last path segment is stored, not the full path; for example,
			// `/home/u/books/MyBook` is stored as `MyBook`.
			prefs.put("ebook_project_name", projectDir.getName());
			// A flush failure is only printed and the handler carries on; the value is still held
			// in the in-memory node.
			prefs.flush(); // 설정 저장
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}

		// Because the key was just put into the same node, this returns the folder name; the
		// "SampleProject" fallback applies only if the key is absent.
		String projectName = prefs.get("ebook_project_name", "SampleProject");

		System.out.println("적용된 현재 프로젝트 폴더: " + projectName);

		// 프로젝트 파일 생성 및 초기화 로직

		createProjectFile(projectDir);

		// Returns null when the part is not in the model, and then no explorer refresh is done.
		MPart part = partService.findPart("kr.co.galnetra.epub.solution.parts.projectexplorer");
		if (part != null) {
			// `getObject` is null until the part has been created; the `instanceof` check below
			// also skips that case.
			Object partObject = (Object) part.getObject();
			if (partObject instanceof ProjectExplorerPart) {
				ProjectExplorerPart explorerPart = (ProjectExplorerPart) partObject;

				explorerPart.resetProjectName();

			}
		}

		// Runs last so that editors open on the previous project are hidden after the new project
		// is in place; `true` is passed through as the save flag of `hidePart`.
		closeAllEditors(true);

	}

	/**
	 * Each file or folder is created only when absent, and write failures are printed without
	 * stopping the remaining steps. The workspace registration at the end depends on the
	 * `.project` file written first.
	 */
	private void createProjectFile(File projectDir) {
		// 기본 디렉토리 구조 생성

		String projectFile = ".project";

		// 프로젝트 파일 위치 설정

		File dotProjectFile = new File(projectDir, projectFile);

		// 폴더 이름을 프로젝트 이름으로 사용

		String projectName = projectDir.getName();

		// The project name inside `.project` is the folder name, the same name `registProject`
		// later uses to look up the workspace project.
		if (!dotProjectFile.exists()) {
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<projectDescription>\n" + "  <name>"
					+ projectName + "</name>\n" + "  <comment></comment>\n" + "  <projects></projects>\n"
					+ "  <buildSpec>\n" + "    <buildCommand>\n"
					+ "      <name>org.eclipse.jdt.core.javabuilder</name>\n" + "      <arguments>\n"
					+ "      </arguments>\n" + "    </buildCommand>\n" + "    <buildCommand>\n"
					+ "      <name>org.eclipse.pde.ManifestBuilder</name>\n" + "      <arguments>\n"
					+ "      </arguments>\n" + "    </buildCommand>\n" + "    <buildCommand>\n"
					+ "      <name>org.eclipse.pde.SchemaBuilder</name>\n" + "      <arguments>\n"
					+ "      </arguments>\n" + "    </buildCommand>\n" + "  </buildSpec>\n" + "  <natures>\n"
					+ "    <nature>org.eclipse.pde.PluginNature</nature>\n"
					+ "    <nature>org.eclipse.jdt.core.javanature</nature>\n" + "  </natures>\n"
					+ "</projectDescription>";

			try (FileWriter writer = new FileWriter(dotProjectFile)) {
				writer.write(xml);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		// META-INF 디렉토리 생성
		File metaInfDir = new File(projectDir, "META-INF");
		if (!metaInfDir.exists()) {
			// The `mkdirs` result is not checked; if the folder is missing, the `container.xml`
			// write below fails with an `IOException` that is printed.
			metaInfDir.mkdirs();
		}

		// container.xml 파일 생성
		File containerXml = new File(metaInfDir, "container.xml");
		if (!containerXml.exists()) {
			// The `full-path` here must match the `OEBPS/content.opf` file created below, since
			// that is where the container points readers for the package document.
			String containerContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
					+ "  <rootfiles>\n"
					+ "    <rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>\n"
					+ "  </rootfiles>\n" + "</container>\n";
			try (FileWriter writer = new FileWriter(containerXml)) {
				writer.write(containerContent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// OEBPS 디렉토리 생성
		File oebpsDir = new File(projectDir, "OEBPS");
		if (!oebpsDir.exists()) {
			oebpsDir.mkdirs();
		}

		// content.opf 파일 생성

		File contentOpf = new File(oebpsDir, "content.opf");
		if (!contentOpf.exists()) {
			// Starts with an empty manifest and spine, which later entries such as
			// `EpubBuildUtil.addToOpfIfXhtml` fill in. The guide points to `Text/cover.xhtml`,
			// which is not created here.
			String opfContent = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
					+ "<package xmlns=\"http://www.idpf.org/2007/opf\" "
					+ "unique-identifier=\"BookId\" version=\"3.0\" xml:lang=\"ko\">\n"
					+ "  <metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
					+ "xmlns:opf=\"http://www.idpf.org/2007/opf\">\n" + "    <dc:title>EPUB Title</dc:title>\n"
					+ "    <dc:creator>홍길동</dc:creator>\n" + "    <dc:publisher>예시출판사</dc:publisher>\n"
					+ "    <dc:date>2025-11-28</dc:date>\n"
					+ "    <dc:identifier id=\"BookId\">urn:isbn:1234567891011</dc:identifier>\n"
					+ "    <dc:source>urn:isbn:1234567891011</dc:source>\n"
					+ "    <dc:language>ko</dc:language>\n"
					+ "    <meta property=\"dcterms:modified\">2025-08-15T12:50:44Z</meta>\n"
					+ "    <meta property=\"schema:accessMode\">textual</meta>\n"
					+ "    <meta property=\"schema:accessMode\">visual</meta>\n"
					+ "    <meta property=\"schema:accessModeSufficient\">textual,visual</meta>\n"
					+ "    <meta property=\"schema:accessibilityFeature\">alternativeText</meta>\n"
					+ "    <meta property=\"schema:accessibilityFeature\">tableOfContents</meta>\n"
					+ "    <meta property=\"schema:accessibilityFeature\">structuralNavigation</meta>\n"
					+ "    <meta property=\"schema:accessibilityHazard\">noMotionSimulationHazard</meta>\n"
					+ "    <meta property=\"schema:accessibilityHazard\">noSoundHazard</meta>\n"
					+ "    <meta property=\"schema:accessibilitySummary\">이 전자책은 구조적 탐색 및 텍스트 기반 접근이 가능합니다.</meta>\n"
					+ "    <meta content=\"1.0.0\" name=\"GomsBookEditor Version\"/>\n"
					+ "    <meta content=\"cover_png\" name=\"cover\"/>\n" + "  </metadata>\n"
					+ "  <manifest>\n" + "  </manifest>\n" + "  <spine>\n" + "  </spine>\n" + "  <guide>\n"
					+ "    <reference href=\"Text/cover.xhtml\" title=\"Cover\" type=\"cover\"/>\n" + "  </guide>\n"
					+ "</package>\n";

			try (FileWriter writer = new FileWriter(contentOpf)) {
				writer.write(opfContent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Audio 디렉토리 생성
		File audioDir = new File(oebpsDir, "Audio");
		// The Audio, Fonts, Images, Smil, Styles and Text subfolders all sit under OEBPS, beside
		// `content.opf`.
		if (!audioDir.exists()) {
			audioDir.mkdirs();
		}

		// Fonts 디렉토리 생성
		File fontDir = new File(oebpsDir, "Fonts");
		if (!fontDir.exists()) {
			fontDir.mkdirs();
		}

		// Images 디렉토리 생성
		File imagesDir = new File(oebpsDir, "Images");
		if (!imagesDir.exists()) {
			imagesDir.mkdirs();
		}
		// Smil 디렉토리 생성
		File smilDir = new File(oebpsDir, "Smil");
		if (!smilDir.exists()) {
			smilDir.mkdirs();
		}

		// Styles 디렉토리 생성
		File styleDir = new File(oebpsDir, "Styles");
		if (!styleDir.exists()) {
			styleDir.mkdirs();
		}

		// Text 디렉토리 생성
		File textDir = new File(oebpsDir, "Text");
		// Text is the folder whose paths the guide entry in `content.opf` refers to.
		if (!textDir.exists()) {
			textDir.mkdirs();
		}

		// 워크스페이스에 프로젝트 등록
		registProject(projectDir, projectName);
	}

	/**
	 * Handles three cases. If no workspace project has this name, it is created from the folder's
	 * `.project` and opened. If one exists but is closed, it is opened. If one exists and is open,
	 * nothing is done. An existing project with the same name is reused whatever its location.
	 */
	private void registProject(File projectDir, String projectName) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = root.getProject(projectName);
		if (!project.exists()) {
			try {
				IProjectDescription description = ResourcesPlugin.getWorkspace()
						.loadProjectDescription(new Path(projectDir.getAbsolutePath() + "/.project"));
				project.create(description, null);
				project.open(null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}else if(!project.isOpen()) {
			try {
				project.open(null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parts are gathered into a separate list first and hidden afterwards, so hiding does not
	 * change the list being iterated.
	 */
	private void closeAllEditors(boolean save) {
		List<MPart> allParts = modelService.findElements(application, null, MPart.class, null);

		List<MPart> toClose = new ArrayList<>();
		for (MPart p : allParts) {
			// Matches only parts carrying the exact tag "Editor"; parts with no tag list are
			// skipped.
			if (p.getTags() != null && p.getTags().contains("Editor")) {
				toClose.add(p);
			}
		}

		for (MPart editor : toClose) {
			partService.hidePart(editor, save);
		}
	}

}
