/*
 * Runs the File and Edit menu commands through the E4 command service and checks their effects on
 * disk, in the workspace and in the shared preference node. Each test first queues answers for
 * file choosers and dialogs, then executes one command by appending its suffix to the common
 * prefix, then reads the files back. The project folder and project name pass through the
 * ebook_project_folder and ebook_project_name preferences, which the commands read and write.
 */
package kr.co.galnetra.epub.solution.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.dialogs.ListDialog;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.service.prefs.Preferences;

import kr.co.galnetra.epub.solution.parts.Explorer;
import kr.co.galnetra.epub.solution.tests.Dialogs;
import kr.co.galnetra.epub.solution.tests.E4Fixture;
import kr.co.galnetra.epub.solution.tests.SampleProject;

/** The File and Edit menu commands on projects and files. */
class FileHandlersTest {
    private static final String CMD = "kr.co.galnetra.epub.solution.command.";
    /**
     * These are instance-scope preferences, so values put here are seen by the commands under
     * test.
     */
    private final Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
    @TempDir
    Path tmp;
    private String name;

    @BeforeEach
    void testName(TestInfo test) {
        name = test.getTestMethod().orElseThrow().getName();
    }

    @Test
    void newProjectMakesTheEpubSkeletonAndOpensIt() throws Exception {
        // Precondition: ebook_project_folder must already be set, because Path.of throws on a null
        // first element. The new project folder is named after the test.
        Path dir = Files.createDirectories(Path.of(prefs.get("ebook_project_folder", null), name));
        Dialogs.answerFileChooser(dir.toString());
        E4Fixture.executeCommand(CMD + "newproject", Map.of());
        assertTrue(Files.exists(dir.resolve("META-INF/container.xml")));
        assertTrue(Files.readString(dir.resolve("OEBPS/content.opf")).contains("unique-identifier=\"BookId\""));
        for (String sub : List.of("Audio", "Fonts", "Images", "Smil", "Styles", "Text")) {
            assertTrue(Files.isDirectory(dir.resolve("OEBPS").resolve(sub)), sub);
        }
        assertEquals(name, prefs.get("ebook_project_name", null));
        assertTrue(ResourcesPlugin.getWorkspace().getRoot().getProject(name).isOpen());
        assertEquals(name, Explorer.projectName());
    }

    @Test
    void resourceImportUnzipsTheSampleAndAsksBeforeOverwriting() throws Exception {
        // Setting the name first makes the import unpack into <project folder>/<name>, the path
        // checked below.
        prefs.put("ebook_project_name", name);
        E4Fixture.executeCommand(CMD + "importresources", Map.of());
        Path chapter = Path.of(prefs.get("ebook_project_folder", null), name, "OEBPS/Text/chapter1.xhtml");
        assertTrue(Files.readString(chapter).contains("1장"));
        IProject bound = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        // Three getParent calls climb from OEBPS/Text/chapter1.xhtml to the project root, which
        // must be where the workspace project is bound.
        assertEquals(chapter.getParent().getParent().getParent(), bound.getLocation().toFile().toPath());

        // Overwriting the chapter with a marker lets the second import show whether it replaced
        // the file.
        Files.writeString(chapter, "내 원고");
        Dialogs.answer("파일 충돌", 3); // 모두 건너뛰기
        E4Fixture.executeCommand(CMD + "importresources", Map.of());
        assertEquals("내 원고", Files.readString(chapter));
        // delete(false, true, null) removes the project from the workspace without deleting its
        // files on disk.
        bound.delete(false, true, null);
    }

    @Test
    void projectImportUnzipsTheSampleIntoTheChosenFolder() throws Exception {
        // The command replaces the project folder preference with the chosen folder, so the old
        // value is kept here and put back at the end.
        String projectFolder = prefs.get("ebook_project_folder", null);
        Dialogs.answerFileChooser(tmp.toString());
        E4Fixture.executeCommand(CMD + "importproject", Map.of());
        assertTrue(Files.exists(tmp.resolve("OEBPS/content.opf")));
        assertEquals(tmp.toString(), prefs.get("ebook_project_folder", null));
        // The imported project takes the last path segment of the temp folder as its name.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(tmp.getFileName().toString());
        assertTrue(project.isOpen());
        project.delete(false, true, null);
        prefs.put("ebook_project_folder", projectFolder);
    }

    @Test
    void newXhtmlFromTheSelectedFolderUsesTheChosenTemplate() throws Exception {
        IProject project = SampleProject.open(name);
        // Selecting OEBPS/Text makes it the folder the new XHTML file is created in.
        Explorer.select("OEBPS/Text");
        // Four prompts are answered by title: template, style, file name and chapter title. The
        // completion message gets OK.
        Dialogs.whenOpen(ListDialog.class, d -> "템플릿 선택".equals(d.getShell().getText()), d -> choose(d, "챕터(Chapter)"));
        Dialogs.whenOpen(ListDialog.class, d -> "스타일 선택".equals(d.getShell().getText()), d -> choose(d, "모던(Modern)"));
        Dialogs.whenOpen(InputDialog.class, d -> "새 XHTML 파일".equals(d.getShell().getText()), d -> type(d, "part2"));
        Dialogs.whenOpen(InputDialog.class, d -> "챕터 제목/번호".equals(d.getShell().getText()), d -> type(d, "둘째 장"));
        Dialogs.answer("완료", IDialogConstants.OK_ID);
        E4Fixture.executeCommand(CMD + "newxhtml", Map.of());
        String xhtml = SampleProject.read(project, "OEBPS/Text/part2.xhtml");
        assertTrue(xhtml.contains("<body class=\"modern\">") && xhtml.contains("<h1>둘째 장</h1>"), xhtml);
        // The spine id comes from the file name with its dot turned into an underscore, so
        // part2.xhtml becomes part2_xhtml.
        assertTrue(SampleProject.read(project, "OEBPS/content.opf").contains("<itemref idref=\"part2_xhtml\"/>"));
    }

    @Test
    void imageCommandAddsTheImageOnceAndWarnsOnTheSecondTime() throws Exception {
        IProject project = SampleProject.open(name);
        Path png = tmp.resolve("figure.png");
        // A 4x4 RGB image with every pixel zero is enough to give the command a real PNG to copy.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        Dialogs.answerFileChooser(png.toString());
        E4Fixture.executeCommand(CMD + "savecoverimage", Map.of());
        assertTrue(project.getFile("OEBPS/Images/figure.png").exists());
        // The manifest after the first run is kept so the test can show that the second run leaves
        // it unchanged.
        String opf = SampleProject.read(project, "OEBPS/content.opf");
        assertTrue(opf.contains("href=\"Images/figure.png\""));

        // The second run uses the same file: the File Exists warning is acknowledged, and no
        // duplicate manifest entry may appear.
        Dialogs.answerFileChooser(png.toString());
        Dialogs.answer("File Exists", IDialogConstants.OK_ID);
        E4Fixture.executeCommand(CMD + "savecoverimage", Map.of());
        assertEquals(opf, SampleProject.read(project, "OEBPS/content.opf"));
    }

    @Test
    void saveAsCopiesTheSelectedXhtmlIntoTheSpine() throws Exception {
        IProject project = SampleProject.open(name);
        Explorer.select("OEBPS/Text/chapter1.xhtml");
        Dialogs.whenOpen(InputDialog.class, d -> "다른 이름으로 저장".equals(d.getShell().getText()), d -> type(d, "chapter1b"));
        Dialogs.answer("완료", IDialogConstants.OK_ID);
        E4Fixture.executeCommand(CMD + "saveasxhtml", Map.of());
        assertEquals(SampleProject.read(project, "OEBPS/Text/chapter1.xhtml"), SampleProject.read(project, "OEBPS/Text/chapter1b.xhtml"));
        assertTrue(SampleProject.read(project, "OEBPS/content.opf").contains("<itemref idref=\"chapter1b_xhtml\"/>"));
    }

    @Test
    void organizeIdsRenumbersTheSelectedXhtml() throws Exception {
        IProject project = SampleProject.open(name);
        Explorer.select("OEBPS/Text/chapter1.xhtml");
        Dialogs.answer("id 정리하기", IDialogConstants.OK_ID);
        E4Fixture.executeCommand(CMD + "organizeids", Map.of());
        String xhtml = SampleProject.read(project, "OEBPS/Text/chapter1.xhtml");
        // Ids are rebuilt from the file stem, the tag name and a number, as chapter1_h1_1 and
        // chapter1_p_2 show.
        assertTrue(xhtml.contains("<h1 id=\"chapter1_h1_1\">1장</h1>") && xhtml.contains("<p id=\"chapter1_p_2\">"), xhtml);
        long end = System.currentTimeMillis() + 500; // let its xhtmlUpdated event reach the open editors before the next test
        // Waits until the 500 ms deadline has passed, with a 2000 ms limit.
        E4Fixture.waitUntil(() -> System.currentTimeMillis() > end, 2000);
    }

    private static void choose(ListDialog d, String label) {
        // Selecting by the label string works only if the list's input elements are those strings
        // themselves.
        d.getTableViewer().setSelection(new StructuredSelection(label));
        Dialogs.press(d.getShell(), IDialogConstants.OK_ID);
    }

    private static void type(InputDialog d, String value) {
        Dialogs.typeIn(d.getShell(), value);
        Dialogs.press(d.getShell(), IDialogConstants.OK_ID);
    }
}
