package kr.co.galnetra.epub.solution.tests;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.prefs.Preferences;

import kr.co.galnetra.epub.solution.parts.ProjectExplorerPart;

/** The bundle's sample EPUB project (resources/resource.zip), laid out as the installer does and opened in the explorer. */
public final class SampleProject {
    private SampleProject() {}

    /**
     * Unzips the sample into {@code <ebook_project_folder>/name} (the test run's project folder), makes it the current
     * project and reloads the explorer on it. Each test takes its own name: folders stay while their projects are open.
     */
    public static IProject open(String name) throws Exception {
        Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
        prefs.put("ebook_project_name", name);
        Path dir = Path.of(prefs.get("ebook_project_folder", null), name);
        try (InputStream in = FrameworkUtil.getBundle(SampleProject.class).getEntry("resources/resource.zip").openStream();
                ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                Path out = dir.resolve(e.getName());
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out);
                }
            }
        }
        EPartService parts = E4Fixture.get(EPartService.class);
        for (MPart editor : E4Fixture.get(EModelService.class).findElements(E4Fixture.application(), null, MPart.class, List.of("Editor"))) {
            parts.hidePart(editor, true); // as opening a project does (NewProjectOpenHandler)
        }
        ((ProjectExplorerPart) parts.findPart("kr.co.galnetra.epub.solution.parts.projectexplorer").getObject()).resetProjectName();
        return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    }

    public static String read(IProject project, String path) throws Exception {
        return Files.readString(project.getFile(path).getLocation().toFile().toPath());
    }
}
