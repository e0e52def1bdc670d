/*
 * Turns a folder the user picks or names into an EPUB project registered in the Eclipse workspace.
 * execute shows a directory dialog and creates the folder if it is missing. openProject then saves
 * the folder name in instance preferences and calls createProjectFile. That method writes a
 * .project descriptor, the EPUB container and package files and the OEBPS subfolders, each only
 * where absent, so an existing folder only has its gaps filled. It then calls registProject, and
 * only after that is the project explorer part asked to reset its project name.
 */
package kr.co.galnetra.epub.solution.handlers;

import jakarta.inject.Inject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import kr.co.galnetra.epub.solution.parts.ProjectExplorerPart;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class NewProjectOpenHandler {
	
	/**
	 * Supplied by e4 injection and used only in openProject to look up the project explorer part.
	 */
	@Inject
    EPartService partService;

    @Execute
    public void execute(Shell shell) {
        // open() returns the chosen path, or null when the dialog is cancelled.
        DirectoryDialog dialog = new DirectoryDialog(shell, SWT.OPEN);
        dialog.setText("프로젝트 폴더 선택");
        dialog.setMessage("기존 폴더를 선택하거나 새 폴더 이름을 입력하세요.");

        String selectedPath = dialog.open();
        // A cancelled dialog leaves preferences, disk and workspace untouched.
        if (selectedPath != null) {
            File projectDir = new File(selectedPath);

            // A typed name that does not exist yet is created together with any missing parents.
            // If that fails, the error is shown and nothing else runs.
            if (!projectDir.exists()) {
                boolean created = projectDir.mkdirs();
                if (!created) {
                    showError(shell, "폴더를 생성할 수 없습니다: " + selectedPath);
                    return;
                }
            }

            openProject(projectDir);
        }
    }

    /**
     * The box is modal, so execute only returns after the user closes it.
     */
    private void showError(Shell shell, String message) {
        MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
        box.setMessage(message);
        box.setText("오류");
        box.open();
    }

    /**
     * The order matters: the preference is stored first, then files and workspace registration,
     * and only then is the explorer refreshed, so the refresh sees the finished project.
     */
    private void openProject(File projectDir) {
        System.out.println("선택한 프로젝트 폴더: " + projectDir.getAbsolutePath());
        System.out.println("선택한 프로젝트 폴더: " + projectDir.getName());
        
        // 1. 선택한 폴더 이름을 Preferences에 저장
        Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
        // flush writes the node to its backing store. If that fails, the trace is only printed,
        // and put has still set the value in memory.
        try {
            prefs.put("ebook_project_name", projectDir.getName());
            prefs.flush(); // 즉시 저장
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }

        // 2. Preferences에서 읽어서 확인
        String projectName = prefs.get("ebook_project_name", "GomsBook");
        // put has already updated the node, so this read returns the folder name even when flush
        // failed. "GomsBook" is only returned if the key is absent.
        System.out.println("적용된 현재 프로젝트 폴더: " + projectName);
        
        // 1. 프로젝트 파일 생성
        createProjectFile(projectDir);
        
        // 2. Project Explorer 갱신
        MPart part = partService.findPart("kr.co.galnetra.epub.solution.parts.projectexplorer");
        Object obj;
        // getObject() stays null until the part has been created, so a part that was never shown
        // is simply not refreshed.
        if (part != null && (obj = part.getObject()) instanceof ProjectExplorerPart) {
        	ProjectExplorerPart pe = (ProjectExplorerPart) obj;
        	pe.resetProjectName();
        }
    }

    /**
     * 프로젝트 파일 및 폴더 생성
     * @param projectDir
     */
    private void createProjectFile(File projectDir) {
    	// 1. project 파일생성
    	String projectFile = ".project";
		// This descriptor must exist before registProject, which loads the project description
		// from this file on disk.
		File dotProjectFile = new File(projectDir, projectFile);
		
		String projectName = projectDir.getName();
		
		if (!dotProjectFile.exists()) {
			// XML 특수문자 이스케이프
			String escapedName = projectName.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			// The & is replaced before < and >, so the & inside &lt; and &gt; is not escaped
			// twice. For example, A&B<1> becomes A&amp;B&lt;1&gt;. The descriptor declares Java
			// and PDE builders and natures.
			String projectXml = String.join("\n",
		        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
		        "<projectDescription>",
		        "  <name>" + escapedName + "</name>",
		        "  <comment></comment>",
		        "  <projects></projects>",
		        "  <buildSpec>",
		        "    <buildCommand>",
		        "      <name>org.eclipse.jdt.core.javabuilder</name>",
		        "      <arguments>",
		        "      </arguments>",
		        "    </buildCommand>",
		        "    <buildCommand>",
		        "      <name>org.eclipse.pde.ManifestBuilder</name>",
		        "      <arguments>",
		        "      </arguments>",
		        "    </buildCommand>",
		        "    <buildCommand>",
		        "      <name>org.eclipse.pde.SchemaBuilder</name>",
		        "      <arguments>",
		        "      </arguments>",
		        "    </buildCommand>",
		        "  </buildSpec>",
		        "  <natures>",
		        "    <nature>org.eclipse.pde.PluginNature</nature>",
		        "    <nature>org.eclipse.jdt.core.javanature</nature>",
		        "  </natures>",
		        "</projectDescription>"
		    );

			// Try-with-resources closes the writer. An IOException is only printed, and the method
			// goes on creating the other files and folders.
			try (FileWriter writer = new FileWriter(dotProjectFile)) {
		        writer.write(projectXml);
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}
		
		// 2. META-INF/container.xml 생성
		File metaInf = new File(projectDir, "META-INF");
		// The mkdirs result is not checked. If the folder cannot be made, the FileWriter below
		// throws an IOException, which is printed.
		if (!metaInf.exists()) {
			metaInf.mkdirs();
		}
		
		File containerXml = new File(metaInf, "container.xml");
		// The rootfile entry points reading systems at OEBPS/content.opf, which step 3-1 creates.
		if (!containerXml.exists()) {
			String containerStr = "";
			containerStr += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
			containerStr += "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n";
			containerStr += "  <rootfiles>\n";
			containerStr += "    <rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>\n";
			containerStr += "  </rootfiles>\n";
			containerStr += "</container>\n";
	        
	        try (FileWriter writer = new FileWriter(containerXml)) {
	            writer.write(containerStr);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
		}
		
		// 3. OEBPS 폴더 생성
		File oebps = new File(projectDir, "OEBPS");
		if (!oebps.exists()) {
			oebps.mkdirs();
		}
		
		// 3-1. OEBPS/content.opf 생성
		File containerOpf = new File(oebps, "content.opf");
		// The package template has fixed metadata and an empty manifest and spine, ready to be
		// filled later. It is written only once, so later edits to the file survive a rerun.
		if (!containerOpf.exists()) {
			String contentStr = "";
			contentStr += "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n";
			contentStr += "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"BookId\" xml:lang=\"ko\">\n";
			contentStr += "  <metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\">\n";
			contentStr += "    <dc:title>EPUB Title</dc:title>\n";
			contentStr += "    <dc:creator>곰스</dc:creator>\n";
			contentStr += "    <dc:publisher>곰스북</dc:publisher>\n";
			contentStr += "    <dc:date>2025-11-28</dc:date>\n";
			contentStr += "    <dc:identifier id=\"BookId\">urn:isbn:1234567891011</dc:identifier>\n";
			contentStr += "    <dc:source>urn:isbn:1234567891011</dc:source>\n";
			contentStr += "    <dc:language>ko</dc:language>\n";
			contentStr += "    <meta property=\"dcterms:modified\">2025-08-15T12:50:44Z</meta>\n";
			contentStr += "    <meta property=\"schema:accessMode\">textual</meta>\n";
			contentStr += "    <meta property=\"schema:accessMode\">visual</meta>\n";
			contentStr += "    <meta property=\"schema:accessModeSufficient\">textual,visual</meta>\n";
			contentStr += "    <meta property=\"schema:accessibilityFeature\">alternativeText</meta>\n";
			contentStr += "    <meta property=\"schema:accessibilityFeature\">tableOfContents</meta>\n";
			contentStr += "    <meta property=\"schema:accessibilityFeature\">structuralNavigation</meta>\n";
			contentStr += "    <meta property=\"schema:accessibilityHazard\">noMotionSimulationHazard</meta>\n";
			contentStr += "    <meta property=\"schema:accessibilityHazard\">noSoundHazard</meta>\n";
			contentStr += "    <meta property=\"schema:accessibilitySummary\">이 전자책은 구조적 탐색 및 텍스트 기반 접근이 가능합니다.</meta>\n";
			contentStr += "    <meta content=\"1.0.0\" name=\"GomsBookEditor Version\"/>\n";
			contentStr += "    <meta content=\"cover_jpg\" name=\"cover\"/>\n";
			contentStr += "  </metadata>\n";
			contentStr += "  <manifest>\n";
			contentStr += "  </manifest>\n";
			contentStr += "  <spine>\n";
			contentStr += "  </spine>\n";
			contentStr += "  <guide>\n";
			contentStr += "    <reference href=\"Text/cover.xhtml\" title=\"Cover\" type=\"cover\"/>\n";
			contentStr += "  </guide>\n";
			contentStr += "</package>\n";
	        
			try (FileWriter writer = new FileWriter(containerOpf)) {
				writer.write(contentStr);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// 3-2. OEBPS/Audio 폴더 생성
		File audio = new File(oebps, "Audio");
		// These six subfolders follow the same rule: each is created only when missing, and
		// existing contents are never touched.
		if (!audio.exists()) {
			audio.mkdirs();
		}
		
		// 3-3. OEBPS/Fonts 폴더 생성
		File fonts = new File(oebps, "Fonts");
		if (!fonts.exists()) {
			fonts.mkdirs();
		}
		
		// 3-4. OEBPS/Images 폴더 생성
		File images = new File(oebps, "Images");
		if (!images.exists()) {
			images.mkdirs();
		}
		
		// 3-5. OEBPS/Smil 폴더 생성
		File smil = new File(oebps, "Smil");
		if (!smil.exists()) {
			smil.mkdirs();
		}
		
		// 3-6. OEBPS/Styles 폴더 생성
		File styles = new File(oebps, "Styles");
		if (!styles.exists()) {
			styles.mkdirs();
		}
		
		// 3-7. OEBPS/Text 폴더 생성
		File text = new File(oebps, "Text");
		if (!text.exists()) {
			text.mkdirs();
		}
		
		
		// Registration comes last because it needs the .project file written above. The handle is
		// named after the folder, not after the name inside an existing .project.
		registProject(projectDir, projectName);
    }
    
    /**
     * Because the project is looked up by folder name, two folders with the same name share one
     * workspace entry.
     */
    private void registProject(File projectDir, String projectName) {
    	IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
    	IProject project = workspaceRoot.getProject(projectName);
    	// 같은 이름의 프로젝트가 다른 폴더에 등록돼 있으면 등록만 풀고(파일은 그대로) 고른 폴더로 다시 등록
    	try {
    		// Picking /b/Book while Book is registered at /a/Book unregisters the /a entry here.
    		// deleteContent=false keeps its files, and force=true skips the sync check.
    		if (project.exists() && !new Path(projectDir.getAbsolutePath()).equals(project.getLocation())) project.delete(false, true, null);
    	} catch (CoreException e) {
    		e.printStackTrace();
    	}
    	
    	// After a successful delete, exists() is false, so the chosen folder is registered anew.
    	// If the delete failed, the old registration stays and is only opened below.
    	if (!project.exists()) {
    		try {
				// The description is read from disk, so its builders and natures come from the
				// .project file in the chosen folder.
				IProjectDescription description = ResourcesPlugin.getWorkspace()
						.loadProjectDescription(new Path(projectDir.getAbsolutePath() + "/.project"));

				project.create(description, null);
				project.open(null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
    	} else {
    		// A project that is already registered at this location but closed is opened, so its
    		// resources become accessible.
    		if (!project.isOpen()) {
    			try {
    				project.open(null);
				} catch (CoreException e) {
					e.printStackTrace();
				}
    		}
    	}
    }
}
