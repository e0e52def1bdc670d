/*
 * Runs the publishing commands end to end: it builds the .epub into a temporary publish folder,
 * lists and opens it, and runs EPUBCheck and DAISY Ace on a listed row. setUp points the
 * publish-folder preference at the JUnit temp folder. publishEpub then finds the single book in a
 * subfolder named by the project-name preference. Buttons are driven by firing Selection events on
 * widgets found by type and label, and result parts are awaited in the preview stack with
 * waitForPart. Message boxes are answered before each command through the Dialogs helpers, while
 * the parsing test calls EpubBuildUtil directly.
 */
package kr.co.galnetra.epub.solution.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.prefs.Preferences;

import kr.co.galnetra.epub.solution.dialogs.EpubViewerDialog;
import kr.co.galnetra.epub.solution.ui.EpubErrorItem;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;
import kr.co.galnetra.epub.solution.tests.Dialogs;
import kr.co.galnetra.epub.solution.tests.E4Fixture;
import kr.co.galnetra.epub.solution.tests.SampleProject;
import kr.co.galnetra.epub.solution.tests.Widgets;

/** The 출판 menu: build the .epub, list and read it, EPUBCheck and DAISY Ace on a row. */
class PublishHandlersTest {
    private static final String CMD = "kr.co.galnetra.epub.solution.command.";
    /**
     * Instance-scope preference node of the plug-in; setUp and the helpers read and set the
     * publish folder, project name and project folder here.
     */
    private final Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
    @TempDir
    Path publish;
    /**
     * Name of the current test method, used as the sample project's name.
     */
    private String name;

    @BeforeEach
    void setUp(TestInfo test) {
        name = test.getTestMethod().orElseThrow().getName();
        // Each test publishes into its own new temporary folder.
        prefs.put("ebook_publish_folder", publish.toString());
    }

    @Test
    void publishZipsTheProjectWithTheStoredMimetypeFirst() throws Exception {
        SampleProject.open(name);
        try (ZipFile zip = new ZipFile(publishEpub().toFile())) {
            // The first entry in zip order must be mimetype, stored uncompressed, as the EPUB
            // container format requires.
            ZipEntry first = zip.entries().nextElement();
            assertEquals("mimetype", first.getName());
            assertEquals(ZipEntry.STORED, first.getMethod());
            assertEquals("application/epub+zip", new String(zip.getInputStream(first).readAllBytes()));
            assertTrue(zip.getEntry("OEBPS/Text/chapter1.xhtml") != null && zip.getEntry("META-INF/container.xml") != null);
            // The workbench's .project file must be left out of the book.
            assertEquals(null, zip.getEntry(".project"));
        }
    }

    @Test
    void publishReportsAMissingProjectFolder() {
        // The current name is kept so it can be put back after the command runs with a folder that
        // does not exist.
        String project = prefs.get("ebook_project_name", null);
        prefs.put("ebook_project_name", "없는프로젝트");
        List<String> seen = new ArrayList<>();
        // The error box is pressed with button index 0 and its title recorded, so the assertion
        // shows exactly one such box appeared.
        Dialogs.whenShell(s -> "EPUB 생성 오류".equals(s.getText()), s -> { seen.add(s.getText()); Dialogs.press(s, 0); });
        E4Fixture.executeCommand(CMD + "publishepub", Map.of());
        assertEquals(List.of("EPUB 생성 오류"), seen);
        prefs.put("ebook_project_name", project);
    }

    @Test
    void listShowsThePublishedBookAndOpensItPageByPage() throws Exception {
        SampleProject.open(name);
        Path epub = publishEpub();
        Table table = openList();
        assertEquals(1, table.getItemCount());
        // Column 1 of the row holds the .epub file name.
        assertEquals(epub.getFileName().toString(), table.getItem(0).getText(1));
        // Typing into the part's text field filters the rows by name: a name that matches nothing
        // leaves no rows, and clearing the field brings the row back.
        text(table.getParent()).setText("없는이름");
        assertEquals(0, table.getItemCount());
        text(table.getParent()).setText("");
        List<String> messages = new ArrayList<>();
        // The viewer dialog's message is recorded when it opens and again after one press of the
        // next button.
        Dialogs.whenOpen(EpubViewerDialog.class, d -> true, d -> {
            messages.add(d.getMessage());
            press(d.getShell(), "다음");
            messages.add(d.getMessage());
            d.close();
        });
        press(table, "열기");
        // The first message is just the file name; after the next button it reports page 2 of the
        // sample book's 3.
        assertEquals(List.of(epub.getFileName().toString(), epub.getFileName() + " — 페이지 2/3"), messages);
    }

    @Test
    void epubCheckListsTheErrorAndADoubleClickOpensTheFileAtItsLine() throws Exception {
        installEpubCheck();
        IProject project = SampleProject.open("검증책");
        Path chapter = project.getFile("OEBPS/Text/chapter1.xhtml").getLocation().toFile().toPath();
        // Puts an image reference to a file that does not exist into the chapter on disk, which
        // EPUBCheck reports as RSC-007.
        Files.writeString(chapter, Files.readString(chapter).replace("입니다.</p>", "입니다.<img src=\"../Images/none.png\" alt=\"\"/></p>"));
        Path epub = publishEpub();
        press(openList(), "유효성검증");
        MPart result = waitForPart("EpubCheckResultPart_new");
        Table errors = (Table) find((Composite) result.getWidget(), Table.class);
        assertEquals(1, errors.getItemCount());
        EpubErrorItem item = (EpubErrorItem) errors.getItem(0).getData();
        assertEquals("RSC-007", item.getCode());
        assertEquals("OEBPS/Text/chapter1.xhtml", item.getFile());
        assertEquals(epub + "/OEBPS/Text/chapter1.xhtml", item.getFileFullPath()); // 한글 경로가 깨지지 않는다
        assertEquals(11, item.getLine());

        // The box that opens with the error is answered with Close.
        Dialogs.answer("EPUB Check Error", IDialogConstants.CLOSE_ID);
        E4Fixture.activateMainWindow(); // the click comes from the window: the listener asks for the active shell
        errors.setSelection(0);
        // A double-click on an SWT table sends DefaultSelection, so firing it with row 0 selected
        // opens that row's file.
        errors.notifyListeners(SWT.DefaultSelection, new Event());
        E4Fixture.waitUntil(() -> editorOn(chapter) != null && selectedLine(editorOn(chapter)) == 10, 10000);
    }

    @Test
    void epubCheckPassesThePublishedSampleBook() throws Exception {
        installEpubCheck();
        SampleProject.open(name);
        publishEpub();
        List<String> seen = new ArrayList<>();
        // A clean result shows a completion box; waiting for it ensures the check finished before
        // the rows are counted.
        Dialogs.whenShell(s -> "검증 완료".equals(s.getText()), s -> { seen.add(s.getText()); Dialogs.press(s, 0); });
        press(openList(), "유효성검증");
        MPart result = waitForPart("EpubCheckResultPart_new");
        E4Fixture.waitUntil(() -> !seen.isEmpty(), 10000);
        assertEquals(0, ((Table) find((Composite) result.getWidget(), Table.class)).getItemCount());
    }

    @Test
    void aceWritesItsReportAndThePartShowsIt() throws Exception {
        SampleProject.open(name);
        Path epub = publishEpub();
        press(openList(), "접근성검증");
        MPart report = waitForPart("AceReportPart_new");
        // The report path is the publish folder, then the test's project folder, then _ace_report,
        // then the book name without .epub, then report.html; for a book x.epub that ends in
        // _ace_report/x/report.html.
        String base = epub.getFileName().toString().replace(".epub", "");
        Path html = publish.resolve(name).resolve("_ace_report").resolve(base).resolve("report.html");
        assertTrue(Files.readString(html).contains("EPUB Accessibility Report by DAISY Ace"), html.toString());
        Browser browser = (Browser) find((Composite) report.getWidget(), Browser.class);
        // The browser must show that file: its URL is a file URI resolving to the same path, and
        // its text carries the report heading.
        E4Fixture.waitUntil(() -> browser.getUrl().startsWith("file:") && Path.of(URI.create(browser.getUrl())).equals(html)
                && browser.getText().contains("EPUB Accessibility Report by DAISY Ace"), 20000);
    }

    @Test
    void epubCheckLinesAreParsedWithAndWithoutPosition() {
        // Two lines of EPUBCheck output: one with a (line,column) after the path and one with no
        // position.
        List<EpubErrorItem> items = EpubBuildUtil.parseEpubErrorAll(List.of(
                "ERROR(RSC-007): /p/책.epub/OEBPS/Text/a.xhtml(12,5): Referenced resource \"x (1).png\" could not be found.",
                "WARNING(PKG-010): /p/책.epub: Filename contains spaces"));
        assertEquals(2, items.size());
        EpubErrorItem a = items.get(0);
        assertEquals(List.of("ERROR", "RSC-007", "/p/책.epub/OEBPS/Text/a.xhtml", "12", "5", "Referenced resource \"x (1).png\" could not be found."),
                List.of(a.getLevel(), a.getCode(), a.getFileFullPath(), "" + a.getLine(), "" + a.getColumn(), a.getMessage()));
        // Without a position, the line comes back as -1.
        assertEquals(List.of("/p/책.epub", "-1", "Filename contains spaces"),
                List.of(items.get(1).getFileFullPath(), "" + items.get(1).getLine(), items.get(1).getMessage()));
        // The split keeps the trailing slash on the book part and starts the second part at OEBPS.
        assertEquals(List.of("/p/책.epub/", "OEBPS/Text/a.xhtml"), List.of(EpubBuildUtil.splitPathAtOEBPS(a.getFileFullPath())));
        // With no OEBPS in the path, the second part is still not empty.
        assertFalse(EpubBuildUtil.splitPathAtOEBPS("/p/책.epub")[1].isEmpty());
    }

    /** Runs 출판 > EPUB 만들기, answers its message and returns the one .epub it wrote. */
    private Path publishEpub() throws Exception {
        // The completion box is answered with button index 0 before the command runs.
        Dialogs.answer("EPUB 생성 완료", 0);
        E4Fixture.executeCommand(CMD + "publishepub", Map.of());
        // Books are written into a subfolder named after the project-name preference, and exactly
        // one .epub must be there.
        File[] books = publish.resolve(prefs.get("ebook_project_name", null)).toFile().listFiles((d, n) -> n.endsWith(".epub"));
        assertEquals(1, books.length);
        return books[0].toPath();
    }

    /**
     * Opens the book list part and returns its table after a reload, so the rows reflect the
     * current publish folder.
     */
    private static Table openList() {
        E4Fixture.activateMainWindow(); // the menu is chosen in the window, after publishEpub's message box has gone
        E4Fixture.executeCommand(CMD + "openepublist", Map.of());
        MPart part = E4Fixture.get(EPartService.class).findPart("kr.co.galnetra.epub.solution.parts.epubtreeviewer");
        Table table = (Table) find((Composite) part.getWidget(), Table.class);
        press(table.getParent(), "Reload"); // the part stays open between tests
        return table;
    }

    /** The installer's step: resources/epubcheck-5.2.1.zip unpacked into the project folder. */
    private void installEpubCheck() throws Exception {
        // The checker goes into the folder named by the project-folder preference, and the step is
        // skipped once its jar exists, so later tests reuse the unpacked copy.
        Path dir = Path.of(prefs.get("ebook_project_folder", null));
        if (Files.exists(dir.resolve("epubcheck-5.2.1/epubcheck.jar"))) return;
        try (InputStream in = FrameworkUtil.getBundle(getClass()).getEntry("resources/epubcheck-5.2.1.zip").openStream();
                ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                Path out = dir.resolve(e.getName());
                // A directory entry is created as is; a file entry first gets its parent folders.
                Files.createDirectories(e.isDirectory() ? out : out.getParent());
                // Files.copy reads the zip stream to the end of the current entry only, so the
                // loop moves on to the next entry.
                if (!e.isDirectory()) Files.copy(zip, out);
            }
        }
    }

    private static MPart waitForPart(String id) {
        MPartStack stack = (MPartStack) E4Fixture.get(EModelService.class).find("kr.co.galnetra.epub.solution.parts.previewpartstack", E4Fixture.application());
        // Counts the parts with this id already in the preview stack, so a part left by an earlier
        // test is not mistaken for the new one.
        int before = (int) stack.getChildren().stream().filter(p -> id.equals(p.getElementId())).count();
        // The new part must also be the selected element and have its widget built before it is
        // returned.
        E4Fixture.waitUntil(() -> stack.getChildren().stream().filter(p -> id.equals(p.getElementId())).count() > before
                && stack.getSelectedElement() instanceof MPart p && id.equals(p.getElementId()) && p.getWidget() != null, 120000);
        return (MPart) stack.getSelectedElement();
    }

    private static MPart editorOn(Path file) {
        MPart active = E4Fixture.get(EPartService.class).getActivePart();
        // The filePath entry in the part's persisted state names the file an editor shows; any
        // other active part gives null.
        return active != null && file.toString().equals(active.getPersistedState().get("filePath")) ? active : null;
    }

    private static int selectedLine(MPart editor) {
        SourceViewer viewer = editor.getContext().get(SourceViewer.class);
        try {
            // Line of the selection start; an exception while reading it gives -1, so the caller's
            // wait keeps polling.
            return viewer.getDocument().getLineOfOffset(viewer.getSelectedRange().x);
        } catch (Exception e) {
            return -1;
        }
    }

    private static void press(Composite parent, String label) {
        Button b = (Button) find(parent, Button.class, label);
        // Firing Selection runs the button's listeners directly, without a real mouse click.
        b.notifyListeners(SWT.Selection, new Event());
    }

    private static Text text(Composite parent) {
        return (Text) find(parent, Text.class);
    }

    private static Control find(Composite parent, Class<?> type) {
        return find(parent, type, null);
    }

    private static Control find(Composite parent, Class<?> type, String label) {
        // Returns the first control of the given type; when a label is given, only a Button whose
        // text equals it matches.
        return Widgets.first(parent, Control.class, c -> type.isInstance(c) && (label == null || c instanceof Button b && label.equals(b.getText())));
    }
}
