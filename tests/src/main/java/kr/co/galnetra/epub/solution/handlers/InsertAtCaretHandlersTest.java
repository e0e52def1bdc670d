/*
 * Drives the insert commands of the chapter editor through the running workbench and checks the
 * text they put into the document at the caret. Before each test, a sample project named after the
 * test method is opened, chapter1.xhtml is opened in an editor, and the caret is placed just
 * before the indented closing section tag. Each dialog is answered by a filler that onDialog
 * registers before the command runs. The command is then executed by id, and the document, project
 * files and clipboard are inspected. Between editor commands, backToEditor must make the editor
 * the active part again.
 */
package kr.co.galnetra.epub.solution.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.eclipse.core.resources.IProject;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

import kr.co.galnetra.epub.solution.parts.Explorer;
import kr.co.galnetra.epub.solution.tests.Dialogs;
import kr.co.galnetra.epub.solution.tests.E4Fixture;
import kr.co.galnetra.epub.solution.tests.SampleProject;
import kr.co.galnetra.epub.solution.tests.Widgets;

/** The 삽입 menu: figure, info box, quote and table at the caret of the active editor, and the table block tools. */
class InsertAtCaretHandlersTest {
    /**
     * Shared prefix of every command id; each call appends the command's own suffix.
     */
    private static final String CMD = "kr.co.galnetra.epub.solution.command.";
    /**
     * JUnit creates a new folder for each test; it holds the source image outside the project.
     */
    @TempDir
    Path tmp;
    private IProject project;
    private MPart editor;
    private SourceViewer viewer;
    /**
     * The editor's live document; doc.get() is called again after each command to see what the
     * handler changed.
     */
    private IDocument doc;
    /**
     * Offset of the closing section tag when the chapter opened; the inserts land here, so
     * assertions read the substring from it.
     */
    private int caret;

    @BeforeEach
    void openChapterWithTheCaretBeforeSectionEnd(TestInfo test) throws Exception {
        // The project is named after the test method, so each test works on a project of its own.
        project = SampleProject.open(test.getTestMethod().orElseThrow().getName());
        Explorer.doubleClick("OEBPS/Text/chapter1.xhtml");
        // The double-click leaves the new editor as the active part, and its context supplies the
        // SourceViewer.
        editor = E4Fixture.get(EPartService.class).getActivePart();
        viewer = editor.getContext().get(SourceViewer.class);
        doc = viewer.getDocument();
        // indexOf gives -1 if the tag is absent, so the tests depend on the sample chapter
        // containing an indented closing section tag.
        caret = doc.get().indexOf("  </section>");
        viewer.getTextWidget().setCaretOffset(caret);
    }

    @Test
    void figureCopiesTheImageIntoTheProjectAndTheOpf() throws Exception {
        // The space in the name lets the test check that the copy in the project is renamed with
        // an underscore, as photo_1.png.
        Path png = tmp.resolve("photo 1.png");
        // A blank 4×4 RGB image is enough for ImageIO to write a real PNG file.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        // The answer is registered before the command runs, since the dialog opens inside the
        // command.
        onDialog("이미지 삽입", d -> {
            List<Text> texts = Widgets.fields(d.getShell());
            // The first text field takes the image path and the second the alt text, which also
            // becomes the caption.
            texts.get(0).setText(png.toString());
            texts.get(1).setText("작은 그림");
            Widgets.after(d.getShell(), "figcaption 추가", 1, Button.class).setSelection(true);
        });
        E4Fixture.executeCommand(CMD + "insertimageatcaret", Map.of());
        assertTrue(project.getFile("OEBPS/Images/photo_1.png").exists());
        // The figure must start exactly at the remembered caret, after a newline, with an id
        // numbered within the chapter and a src relative to the Text folder; the whole document is
        // the failure message.
        assertTrue(doc.get().substring(caret).startsWith("\n<figure>\n  <img id=\"chapter1_img_1\" role=\"img\" src=\"../Images/photo_1.png\" alt=\"작은 그림\""), doc.get());
        assertTrue(doc.get().contains("<figcaption>작은 그림</figcaption>"));
        // The copied image must also be listed in content.opf, with an href relative to OEBPS.
        assertTrue(SampleProject.read(project, "OEBPS/content.opf").contains("href=\"Images/photo_1.png\""));
    }

    @Test
    void infoBoxAndQuoteAreInsertedWithNumberedIds() {
        // The newline typed into the field is expected back as a br inside one paragraph.
        onDialog("정보내용 삽입", d -> Widgets.fields(d.getShell()).get(0).setText("알아 두세요\n둘째 줄"));
        E4Fixture.executeCommand(CMD + "insertinfoatcaret", Map.of());
        assertTrue(doc.get().contains("<div class=\"orange-bar\"></div>") && doc.get().contains("<p id=\"chapter1_p_1\"> 알아 두세요<br/>둘째 줄"), doc.get());

        // The dialog moved activation away, so the editor is made active before the second insert.
        backToEditor();
        onDialog("명언(인용) 삽입", d -> {
            List<Text> texts = Widgets.fields(d.getShell());
            texts.get(0).setText("아는 것이 힘이다.");
            texts.get(1).setText("베이컨");
        });
        E4Fixture.executeCommand(CMD + "insertquoteatcaret", Map.of());
        // The quote id uses two-digit numbering, unlike the figure, paragraph and table ids.
        assertTrue(doc.get().contains("<blockquote id=\"chapter1_quote01\" class=\"with-quote\" epub:type=\"epigraph\" role=\"doc-epigraph\">\n"
                + "  <p>아는 것이 힘이다.</p>\n  <footer>\n    <cite>— 베이컨</cite>"), doc.get());
    }

    @Test
    void tableIsInsertedThenSelectedCopiedDuplicatedCutAndDeleted() {
        onDialog("", d -> {
            List<Text> texts = Widgets.fields(d.getShell());
            texts.get(0).setText("표 1");   // 캡션
            texts.get(3).setText("L,C,R"); // 열 정렬
        });
        E4Fixture.executeCommand(CMD + "inserttableatcaret", Map.of());
        // Cuts the first table from its opening tag through its closing tag; 8 is the length of
        // the closing tag.
        String table = doc.get().substring(doc.get().indexOf("<table"), doc.get().indexOf("</table>") + 8);
        // With column alignment L,C,R, the second header is centred and the third body cell is
        // right-aligned.
        assertTrue(table.contains("id=\"chapter1_table_1\"") && table.contains("<caption>표 1</caption>")
                && table.contains("<th scope=\"col\" style=\"text-align:center;\">헤더2</th>") && table.contains("<td style=\"text-align:right;\">내용2-3</td>"), table);

        run("selecttable"); // 도구마다 캐럿을 표 안에 둔다 (선택하면 캐럿이 표 끝으로 간다)
        // Selecting the table must select exactly the text cut out above.
        assertEquals(table, viewer.getTextWidget().getSelectionText());
        run("copytable");
        // A clipboard on the test's display reads back what the copy tool put there, and it is
        // disposed at the end.
        Clipboard clipboard = new Clipboard(Display.getCurrent());
        assertEquals(table, clipboard.getContents(TextTransfer.getInstance()));
        run("duplicatetablebelow");
        // The duplicate follows the original after a newline, with the id renumbered from table_1
        // to table_2.
        assertTrue(doc.get().contains(table + "\n" + table.replace("chapter1_table_1", "chapter1_table_2")), doc.get());
        run("cuttable");
        // Splitting on the opening tag and subtracting one counts the tables: two before the cut,
        // one after.
        assertEquals(1, doc.get().split("<table").length - 1);
        run("deletetableblock");
        assertEquals(-1, doc.get().indexOf("<table"));
        clipboard.dispose();
    }

    @Test
    void tableToolsOutsideATableOnlyTellAndInsertToolsNeedAnEditor() {
        String text = doc.get();
        // Outside a table, the tool only shows a message box, answered with OK, and the document
        // must stay unchanged.
        Dialogs.answer("표 아님", IDialogConstants.OK_ID);
        E4Fixture.executeCommand(CMD + "deletetableblock", Map.of());
        assertEquals(text, doc.get());

        E4Fixture.activateMainWindow();
        Explorer.select("OEBPS/Text/chapter1.xhtml"); // 탐색기가 활성 파트: 편집기 없음
        // canExecute is asked instead of executing, so no dialog opens and the handler's answer is
        // checked directly.
        assertFalse(E4Fixture.get(EHandlerService.class).canExecute(E4Fixture.get(ECommandService.class).createCommand(CMD + "inserttableatcaret", Map.of())));
    }

    private void run(String tableTool) {
        backToEditor();
        // indexOf finds the first occurrence of the cell text, which stays inside the original
        // table after duplication.
        viewer.getTextWidget().setCaretOffset(doc.get().indexOf("내용1-1"));
        E4Fixture.executeCommand(CMD + tableTool, Map.of());
    }

    /** After a dialog the preview becomes the active part: back in the editor, as a click there does. */
    private void backToEditor() {
        E4Fixture.activateMainWindow();
        E4Fixture.get(EPartService.class).activate(editor);
    }

    /** Answers the next title-area dialog whose shell is titled {@code title} ("" = untitled): fills it, then OK. */
    private static void onDialog(String title, Consumer<TitleAreaDialog> fill) {
        // Matches on the shell title; the close in finally runs even when filling fails, so the
        // command that opened the dialog can return.
        Dialogs.whenOpen(TitleAreaDialog.class, d -> title.equals(d.getShell().getText()), d -> {
            try {
                fill.accept(d);
                Dialogs.press(d.getShell(), IDialogConstants.OK_ID);
            } finally {
                d.close();
            }
        });
    }
}
