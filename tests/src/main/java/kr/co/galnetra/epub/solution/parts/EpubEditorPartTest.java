/*
 * Checks the XHTML editor that opens when chapter1 is double-clicked in the explorer. Edits reach
 * the preview and the save command writes them. A file that cannot be read as UTF-8 is left
 * unchanged. The undo, redo, go-to and close commands act on the active editor. The setup takes
 * the editor part and its document from the part's context, so each test edits the document
 * directly rather than through keystrokes.
 */
package kr.co.galnetra.epub.solution.parts;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

import kr.co.galnetra.epub.solution.tests.E4Fixture;
import kr.co.galnetra.epub.solution.tests.SampleProject;

/** Editing an XHTML file opened from the explorer, with its live preview and the editor commands. */
class EpubEditorPartTest {
    private static final String CMD = "kr.co.galnetra.epub.solution.command.";
    private IProject project;
    private MPart editor;
    private IDocument document;

    @BeforeEach
    void openChapterInEditor(TestInfo test) throws Exception {
        project = SampleProject.open(test.getTestMethod().orElseThrow().getName());
        Explorer.doubleClick("OEBPS/Text/chapter1.xhtml");
        // The double-click makes the new editor the active part, so the part service returns it
        // here.
        editor = E4Fixture.get(EPartService.class).getActivePart();
        document = editor.getContext().get(SourceViewer.class).getDocument();
    }

    @Test
    void editShowsInThePreviewAndSaveWritesTheFile() throws Exception {
        String text = document.get().replace("예제 EPUB 입니다.", "고친 문장입니다.");
        document.set(text);
        // Setting the document text marks the part dirty before any save.
        assertTrue(editor.getContext().get(MDirtyable.class).isDirty());
        // The preview reflects the unsaved text and updates asynchronously, so it is polled.
        E4Fixture.waitUntil(() -> Explorer.previewBrowser().getText().contains("고친 문장입니다."), 5000);
        E4Fixture.get(EPartService.class).activate(editor); // back in the editor, then save
        E4Fixture.executeCommand(CMD + "save", Map.of());
        assertEquals(text, SampleProject.read(project, "OEBPS/Text/chapter1.xhtml"));
        // After saving, the dirty flag must be cleared.
        assertFalse(editor.getContext().get(MDirtyable.class).isDirty());
    }

    @Test
    void aFileThatCannotBeReadIsNotOverwrittenOnSave() throws Exception {
        Path cover = project.getFile("OEBPS/Text/cover.xhtml").getLocation().toFile().toPath();
        byte[] eucKr = "<p>표지</p>".getBytes(Charset.forName("EUC-KR")); // UTF-8 로 읽히지 않는다
        Files.write(cover, eucKr);
        Explorer.doubleClick("OEBPS/Text/cover.xhtml");
        IDocument shown = E4Fixture.get(EPartService.class).getActivePart().getContext().get(SourceViewer.class).getDocument();
        shown.set(shown.get() + "\n"); // 오류 글을 보고도 고쳐 저장한다
        E4Fixture.executeCommand(CMD + "save", Map.of());
        // The file must still hold exactly the original EUC-KR bytes, so the save must not write
        // the shown text over it.
        assertArrayEquals(eucKr, Files.readAllBytes(cover));
    }

    @Test
    void undoRedoGotoAndCloseActOnTheActiveEditor() {
        String original = document.get();
        document.set(original + "<!-- 추가 -->");
        E4Fixture.executeCommand(CMD + "undo", Map.of());
        assertEquals(original, document.get());
        E4Fixture.executeCommand(CMD + "redo", Map.of());
        assertEquals(original + "<!-- 추가 -->", document.get());

        E4Fixture.executeCommand(CMD + "gotohighlight", Map.of("line", 3, "column", 2));
        SourceViewer viewer = editor.getContext().get(SourceViewer.class);
        assertEquals(original.indexOf("<html") + 1, viewer.getSelectedRange().x);

        E4Fixture.executeCommand(CMD + "closeeditor", Map.of());
        // A closed editor is marked not to be rendered.
        assertFalse(editor.isToBeRendered());
    }
}
