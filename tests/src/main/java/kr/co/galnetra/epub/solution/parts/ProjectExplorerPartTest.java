/*
 * Drives the project explorer through the Explorer helper, on a fresh sample project for each
 * test, and checks the resulting files, content.opf, nav.xhtml and the other parts involved. The
 * answers to dialogs are queued ahead of the menu choice that raises them. opfItem finds the
 * self-closing manifest item for an href so that tests can check its id and media type.
 */
package kr.co.galnetra.epub.solution.parts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.eclipse.core.resources.IProject;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.browser.Browser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

import kr.co.galnetra.epub.solution.tests.Dialogs;
import kr.co.galnetra.epub.solution.tests.E4Fixture;
import kr.co.galnetra.epub.solution.tests.SampleProject;

/** The project explorer's tree, double-click and context menu on the sample project. */
class ProjectExplorerPartTest {
    @TempDir
    Path folder; // files to add come from here
    private IProject project;

    @BeforeEach
    void openSample(TestInfo test) throws Exception {
        project = SampleProject.open(test.getTestMethod().orElseThrow().getName());
    }

    @Test
    void doubleClickOpensTheFileInAnEditorAndThePreview() {
        Explorer.doubleClick("OEBPS/Text/chapter1.xhtml");
        // The editor part records its file's OS path in persisted state under filePath, which is
        // how it is found here.
        String path = project.getFile("OEBPS/Text/chapter1.xhtml").getLocation().toOSString();
        MPart editor = E4Fixture.get(EPartService.class).getParts().stream()
                .filter(p -> path.equals(p.getPersistedState().get("filePath"))).findFirst().orElseThrow();
        assertTrue(editor.getTags().contains("Editor"));
        assertTrue(editor.getContext().get(SourceViewer.class).getDocument().get().contains("<h1 id=\"h1_1\">1장</h1>"));
        Browser preview = Explorer.previewBrowser();
        // The preview loads asynchronously, so its URL is polled.
        E4Fixture.waitUntil(() -> preview.getUrl().endsWith("chapter1.xhtml"), 5000);
    }

    @Test
    void imageOpensInTheImagePreviewAndRotates() throws Exception {
        Explorer.select("OEBPS/Images/cover.png");
        // The rotation overwrites the file inside the project, so the result is read back from
        // disk.
        Explorer.menu("🌀이미지 회전");
        BufferedImage rotated = ImageIO.read(project.getFile("OEBPS/Images/cover.png").getLocation().toFile());
        assertEquals(800, rotated.getWidth());
        assertEquals(600, rotated.getHeight());
        MPart preview = E4Fixture.get(EPartService.class).findPart("kr.co.galnetra.epub.solution.parts.epubimagepreviewpart");
        assertInstanceOf(EpubImagePreviewPart.class, preview.getObject());
    }

    @Test
    void newXhtmlAddsTheNextChapterToTheOpf() throws Exception {
        Explorer.select("OEBPS/Text");
        // OK on the confirmation is queued before the menu item raises it.
        Dialogs.answer("신규 추가 확인", IDialogConstants.OK_ID);
        Explorer.menu("New xhtml");
        // The next chapter number after the sample's chapter1 is used, and its manifest id is the
        // file name with the dot turned into an underscore.
        assertTrue(project.getFile("OEBPS/Text/chapter2.xhtml").exists());
        String opf = SampleProject.read(project, "OEBPS/content.opf");
        assertTrue(opfItem("Text/chapter2.xhtml").contains("id=\"chapter2_xhtml\""));
        assertTrue(opf.contains("<itemref idref=\"chapter2_xhtml\"/>"));
    }

    @Test
    void addFileToFolderCopiesItAndRegistersItInTheOpf() throws Exception {
        Path png = folder.resolve("photo.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        Explorer.select("OEBPS/Images");
        // The file chooser's answer is queued before the menu item opens it.
        Dialogs.answerFileChooser(png.toString());
        Explorer.menu("Add File to Folder");
        assertTrue(project.getFile("OEBPS/Images/photo.png").exists());
        String item = opfItem("Images/photo.png");
        // photo.png becomes the id photo_png, with the dot replaced by an underscore.
        assertTrue(item.contains("id=\"photo_png\"") && item.contains("media-type=\"image/png\""), item);
    }

    @Test
    void deleteRemovesTheFileAndItsOpfEntry() throws Exception {
        Explorer.select("OEBPS/Text/chapter1.xhtml");
        Dialogs.answer("삭제 확인", IDialogConstants.OK_ID);
        Explorer.menu("삭제");
        assertFalse(project.getFile("OEBPS/Text/chapter1.xhtml").exists());
        String opf = SampleProject.read(project, "OEBPS/content.opf");
        // Both the manifest href and chapter1's spine itemref must be gone.
        assertFalse(opf.contains("Text/chapter1.xhtml"));
        assertFalse(opf.contains("idref=\"chapter1\""));
    }

    @Test
    void renameFollowsInTheOpfAndTheNav() throws Exception {
        Explorer.select("OEBPS/Text/chapter1.xhtml");
        // The rename dialog gets the base name intro and is confirmed, and the .xhtml extension is
        // kept.
        Dialogs.whenOpen(InputDialog.class, d -> true, d -> {
            Dialogs.typeIn(d.getShell(), "intro");
            Dialogs.press(d.getShell(), IDialogConstants.OK_ID);
        });
        Dialogs.answer("파일명 변경", IDialogConstants.OK_ID);
        Explorer.menu("다른이름으로 변경하기");
        assertTrue(project.getFile("OEBPS/Text/intro.xhtml").exists());
        assertFalse(project.getFile("OEBPS/Text/chapter1.xhtml").exists());
        assertTrue(SampleProject.read(project, "OEBPS/content.opf").contains("href=\"Text/intro.xhtml\""));
        // The nav link is relative to the Text folder, hence ../Text/intro.xhtml.
        assertTrue(SampleProject.read(project, "OEBPS/Text/nav.xhtml").contains("href=\"../Text/intro.xhtml\""));
    }

    @Test
    void smilPlayerPlaysTheNarrationOfTheChapter() throws Exception {
        Path dir = project.getLocation().toFile().toPath();
        // The MP3 resource is copied under the file name that the SMIL clip refers to.
        try (var mp3 = getClass().getResourceAsStream("/testdata/narration.mp3")) {
            Files.copy(mp3, Files.createDirectories(dir.resolve("OEBPS/Audio")).resolve("chapter1_p_1.mp3"));
        }
        // A single half-second clip for chapter1 keeps the playback short.
        Files.writeString(Files.createDirectories(dir.resolve("OEBPS/Smil")).resolve("chapter1.smil"), """
                <smil xmlns="http://www.w3.org/ns/SMIL" version="3.0"><body>
                  <par id="par1"><text src="../Text/chapter1.xhtml#p1_1"/>
                    <audio src="../Audio/chapter1_p_1.mp3" clipBegin="0:00:00.000" clipEnd="0:00:00.500"/></par>
                </body></smil>""");
        Explorer.part().resetProjectName();
        Explorer.select("OEBPS/Smil/chapter1.smil");
        // The narration's console output is captured until its player thread ends; the log must
        // name the clip and show no failure.
        String log = Explorer.playNarration();
        assertTrue(log.contains("▶ 재생: chapter1_p_1.mp3") && !log.contains("재생 실패"), log);
    }

    String opfItem(String href) throws Exception {
        // Matches one self-closing item tag whose href equals the given value, quoted so that dots
        // are literal; an empty string means there is no such item.
        Matcher m = Pattern.compile("<item [^>]*href=\"" + Pattern.quote(href) + "\"[^>]*/>").matcher(SampleProject.read(project, "OEBPS/content.opf"));
        return m.find() ? m.group() : "";
    }
}
