package kr.co.galnetra.epub.solution.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

import kr.co.galnetra.epub.solution.parts.Explorer;
import kr.co.galnetra.epub.solution.tests.Dialogs;
import kr.co.galnetra.epub.solution.tests.E4Fixture;
import kr.co.galnetra.epub.solution.tests.SampleProject;
import kr.co.galnetra.epub.solution.tests.Widgets;

/** The OPF menu (nav, spine, manifest, duplicates, book id, XHTML clean-up, image size). */
class OpfHandlersTest {
    private static final String CMD = "kr.co.galnetra.epub.solution.command.";
    private static final String OPF = "OEBPS/content.opf";
    /**
     * Has a comment and an unindented body, for the clean-up test, and the title "2장", which the
     * nav test expects as link text.
     */
    private static final String CHAPTER2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">"
            + "<head><title>2장</title></head><body>\n<!-- 메모 -->\n      <h1>2장</h1><p>둘째</p></body></html>";
    private IProject project;

    @BeforeEach
    void openSample(TestInfo test) throws Exception {
        project = SampleProject.open(test.getTestMethod().orElseThrow().getName());
    }

    @Test
    void navIsBuiltFromTheSpineWithTheChapterTitles() throws Exception {
        write("OEBPS/Text/chapter2.xhtml", CHAPTER2);
        replace(OPF, "</manifest>", "<item id=\"c2\" href=\"Text/chapter2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>");
        replace(OPF, "</spine>", "<itemref idref=\"c2\"/><itemref idref=\"missing\"/></spine>"); // manifest 에 없는 idref 는 건너뛴다
        // Registered before the command so the message is answered when it opens.
        boolean[] done = answer("목차생성");
        E4Fixture.executeCommand(CMD + "createtoc", Map.of());
        E4Fixture.waitUntil(() -> done[0], 5000);
        String nav = read("OEBPS/Text/nav.xhtml");
        assertTrue(nav.matches("(?s).*<a href=\"../Text/chapter1.xhtml\">1장</a>.*<a href=\"../Text/chapter2.xhtml\">2장</a>.*"), nav);
        // The -1 limit keeps trailing empty strings, so the count is exact even if the name ends
        // the text.
        assertEquals(1, nav.split("cover.xhtml", -1).length - 1, nav); // 표지는 목차가 아닌 landmarks 에만
    }

    @Test
    void spinePartReordersByDropAndItsPopupAddsAndRemoves() throws Exception {
        write("OEBPS/Text/chapter2.xhtml", CHAPTER2);
        write("OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap/></ncx>");
        replace(OPF, "</manifest>", "<item id=\"c2\" href=\"Text/chapter2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest>");
        E4Fixture.executeCommand(CMD + "opentoc", Map.of());
        MPart part = E4Fixture.get(EPartService.class).findPart("kr.co.galnetra.epub.solution.parts.epubopfspinepart");
        Table table = find((Composite) part.getWidget(), Table.class, t -> true);
        // The sample spine has three rows: cover, nav and chapter1.
        assertEquals(3, table.getItemCount());

        Dialogs.whenOpen(InputDialog.class, d -> "Add".equals(d.getShell().getText()), d -> {
            Dialogs.typeIn(d.getShell(), "Text/chapter2.xhtml");
            Dialogs.press(d.getShell(), IDialogConstants.OK_ID);
        });
        Dialogs.chooseMenuItem(table, "Add");
        assertTrue(read(OPF).contains("<itemref idref=\"c2\"/>"));
        assertTrue(read("OEBPS/toc.ncx").contains("src=\"Text/chapter2.xhtml\""), read("OEBPS/toc.ncx")); // navPoint 도 함께
        // The row added for chapter2 is the fourth, index 3, which is the one removed next.
        assertEquals(4, table.getItemCount());
        table.setSelection(3);
        Dialogs.chooseMenuItem(table, "Remove");
        assertFalse(read(OPF).contains("Text/chapter2.xhtml"));
        assertFalse(read("OEBPS/toc.ncx").contains("chapter2"));

        // 표지(첫 행)를 표 아래로 끌어 놓고 저장한다
        LocalSelectionTransfer.getTransfer().setSelection(new StructuredSelection(table.getItem(0).getData()));
        ((ViewerDropAdapter) ((DropTarget) table.getData(DND.DROP_TARGET_KEY)).getDropListeners()[0]).performDrop(null);
        // Registered before the save click that shows the message.
        boolean[] saved = answer("저장됨");
        click(find((Composite) part.getWidget(), Button.class, b -> "저장하기".equals(b.getText())));
        // No wait here: the message is expected during the click itself.
        assertTrue(saved[0]);
        // The cover, dropped with no target row, now comes after nav and chapter1.
        assertTrue(read(OPF).matches("(?s).*<itemref idref=\"nav\"/>\\s*<itemref idref=\"chapter1\"/>\\s*<itemref idref=\"cover\"/>\\s*</spine>.*"), read(OPF));
    }

    @Test
    void manifestAndSpineAreSyncedWithTheFoldersAfterReview() throws Exception {
        write("OEBPS/Text/chapter2.xhtml", CHAPTER2);
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", file("OEBPS/Images/fig.png"));
        // An entry for a file that does not exist, referenced from the spine too; the review must
        // drop both.
        replace(OPF, "</manifest>", "<item id=\"gone\" href=\"Text/gone.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>");
        replace(OPF, "</spine>", "<itemref idref=\"gone\"/></spine>");

        // New files get an id made from the file name, with the dot replaced by an underscore:
        // chapter2.xhtml becomes chapter2_xhtml.
        review("editmanifesttext", "OpfManifestTextEditPart_new", "Menifest Text 적용");
        String opf = read(OPF);
        assertTrue(opf.contains("<item href=\"Text/chapter2.xhtml\" id=\"chapter2_xhtml\" media-type=\"application/xhtml+xml\"/>"), opf);
        assertFalse(opf.contains("gone"), opf);
        review("editmanifestimages", "OpfManifestImageEditPart_new", "Menifest Images 적용");
        assertTrue(read(OPF).contains("<item href=\"Images/fig.png\" id=\"fig_png\" media-type=\"image/png\"/>"));
        review("editspine", "OpfSpineEditPart_new", "Spine적용");
        // Spine order after apply: cover, nav, chapter1, then the added chapter; the entry for the
        // missing file is gone.
        assertTrue(read(OPF).matches("(?s).*<spine>\\s*<itemref idref=\"cover\"/>\\s*<itemref idref=\"nav\"/>\\s*"
                + "<itemref idref=\"chapter1\"/>\\s*<itemref idref=\"chapter2_xhtml\"/>\\s*</spine>.*"), read(OPF));
    }

    @Test
    void spineApplyKeepsTheChaptersWhenATextFileIsNotInTheManifestYet() throws Exception {
        // A text file with no manifest entry: spine apply must keep the existing chapters and add
        // nothing for it.
        write("OEBPS/Text/interlude.xhtml", CHAPTER2);
        review("editspine", "OpfSpineEditPart_new", "Spine적용");
        assertTrue(read(OPF).matches("(?s).*<spine>\\s*<itemref idref=\"cover\"/>\\s*<itemref idref=\"nav\"/>\\s*"
                + "<itemref idref=\"chapter1\"/>\\s*</spine>.*"), read(OPF));
    }

    @Test
    void dedupeRemovesRepeatedEntriesAndReloadsTheOpenOpf() throws Exception {
        // Each of these edits repeats an entry the sample already has; after de-duplication each
        // must occur exactly once.
        replace(OPF, "</metadata>", "<dc:language>ko</dc:language></metadata>");
        replace(OPF, "</manifest>", "<item id=\"style1\" href=\"Styles/style1.css\" media-type=\"text/css\"/></manifest>");
        replace(OPF, "</spine>", "<itemref idref=\"chapter1\"/></spine>");
        // Opened first so the test can check that the open editor is reloaded with the
        // de-duplicated file.
        Explorer.doubleClick(OPF);
        SourceViewer editor = E4Fixture.get(EPartService.class).getActivePart().getContext().get(SourceViewer.class);
        Explorer.select(OPF);
        boolean[] done = answer("OPF 중복 제거");
        E4Fixture.executeCommand(CMD + "dedupeopf", Map.of());
        E4Fixture.waitUntil(() -> done[0], 10000);
        String opf = read(OPF);
        for (String once : List.of("<dc:language>ko</dc:language>", "id=\"style1\"", "idref=\"chapter1\"")) {
            assertEquals(1, opf.split(once, -1).length - 1, once);
        }
        // The reload may come later, so the editor text is polled until it equals the rewritten
        // file.
        E4Fixture.waitUntil(() -> editor.getDocument().get().equals(opf), 5000);
    }

    @Test
    void newBookIdReplacesTheBookIdentifierOnly() throws Exception {
        String before = read(OPF);
        boolean[] done = answer("EPUB 코드 생성 완료");
        E4Fixture.executeCommand(CMD + "newbookid", Map.of());
        assertTrue(done[0]);
        // The identifier keeps id BookId and gets a fresh 36-character UUID.
        Matcher m = Pattern.compile("<dc:identifier id=\"BookId\">urn:uuid:([0-9a-f-]{36})</dc:identifier>").matcher(read(OPF));
        assertTrue(m.find());
        assertNotEquals(before, read(OPF));
        // With every UUID removed both texts match, so nothing but the identifier changed.
        assertEquals(before.replaceAll("urn:uuid:[0-9a-f-]{36}", ""), read(OPF).replaceAll("urn:uuid:[0-9a-f-]{36}", ""));
    }

    @Test
    void newBookIdWithoutABookIdentifierSaysSoAndChangesNothing() throws Exception {
        // Renaming the id leaves no BookId identifier, so the command must show "오류" and leave the
        // file untouched.
        replace(OPF, "id=\"BookId\"", "id=\"Other\"");
        String before = read(OPF);
        boolean[] done = answer("오류");
        E4Fixture.executeCommand(CMD + "newbookid", Map.of());
        assertTrue(done[0]);
        assertEquals(before, read(OPF));
    }

    @Test
    void htmlCleanDropsCommentsAndIndentsWithTabs() throws Exception {
        write("OEBPS/Text/chapter2.xhtml", CHAPTER2);
        boolean[] done = answer("완료");
        E4Fixture.executeCommand(CMD + "cleanhtml", Map.of());
        assertTrue(done[0]);
        String xhtml = read("OEBPS/Text/chapter2.xhtml");
        assertFalse(xhtml.contains("메모"), xhtml);
        // body is indented one tab and its children two.
        assertTrue(xhtml.contains("\n\t<body>\n\t\t<h1>2장</h1>\n\t\t<p>둘째</p>\n\t</body>"), xhtml);
    }

    @Test
    void imagesWiderThan950AreShrunkButCoversAreKept() throws Exception {
        // At 1200 x 100 the image is over the 950 px limit: it shrinks to 950 x 79 (100 * 950 /
        // 1200 = 79.2, truncated).
        ImageIO.write(new BufferedImage(1200, 100, BufferedImage.TYPE_INT_RGB), "png", file("OEBPS/Images/wide.png"));
        // Same size, but its name starts with cover, so it must keep its width.
        ImageIO.write(new BufferedImage(1200, 100, BufferedImage.TYPE_INT_RGB), "jpg", file("OEBPS/Images/cover_big.jpg"));
        // A non-image file in the folder must be skipped without failing the command.
        write("OEBPS/Images/notes.txt", "그림이 아닌 파일은 건너뛴다");
        boolean[] done = answer("완료");
        E4Fixture.executeCommand(CMD + "resizeimages", Map.of());
        assertTrue(done[0]);
        BufferedImage wide = ImageIO.read(file("OEBPS/Images/wide.png"));
        assertEquals(List.of(950, 79), List.of(wide.getWidth(), wide.getHeight()));
        assertEquals(1200, ImageIO.read(file("OEBPS/Images/cover_big.jpg")).getWidth());
    }

    /** Runs an OPF review command, waits for its review part, presses its apply button. */
    private void review(String command, String partId, String button) {
        E4Fixture.executeCommand(CMD + command, Map.of());
        EModelService models = E4Fixture.get(EModelService.class);
        // The review part is made asynchronously, so the model is polled until one exists.
        E4Fixture.waitUntil(() -> !models.findElements(E4Fixture.application(), partId, MPart.class).isEmpty(), 5000);
        List<MPart> parts = models.findElements(E4Fixture.application(), partId, MPart.class);
        // Several parts may share the id, so the last one found is used.
        MPart part = parts.get(parts.size() - 1);
        // The widget exists only once the part is rendered.
        E4Fixture.waitUntil(() -> part.getWidget() != null, 5000);
        E4Fixture.processEvents(); // the OPF editor it opens after the part
        click(find((Composite) part.getWidget(), Button.class, b -> button.equals(b.getText())));
        // Forced hide so the next review starts with a fresh part.
        E4Fixture.get(EPartService.class).hidePart(part, true);
    }

    /** Presses OK of the next dialog with this title; the flag tells that it was shown. */
    private static boolean[] answer(String title) {
        boolean[] done = {false};
        Dialogs.whenShell(s -> title.equals(s.getText()), s -> {
            done[0] = true;
            Dialogs.press(s, IDialogConstants.OK_ID);
        });
        return done;
    }

    private static void click(Button b) {
        b.notifyListeners(SWT.Selection, new Event());
    }

    private static <T extends Control> T find(Composite parent, Class<T> type, java.util.function.Predicate<T> which) {
        return Widgets.first(parent, type, which);
    }

    private File file(String path) {
        return project.getFile(path).getLocation().toFile();
    }

    private String read(String path) throws Exception {
        return SampleProject.read(project, path);
    }

    private void write(String path, String text) throws Exception {
        Files.writeString(file(path).toPath(), text);
        // The file was written outside the resources API, so the workspace is refreshed to see it.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
    }

    private void replace(String path, String from, String to) throws Exception {
        // Plain String.replace: every occurrence, with no regex meaning.
        write(path, read(path).replace(from, to));
    }
}
