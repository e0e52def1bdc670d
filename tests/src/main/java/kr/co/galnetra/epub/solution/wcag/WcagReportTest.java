/*
 * Drives the WCAG check command end to end in the E4 workbench. Each test opens its own sample
 * project with five seeded faults, runs the command, and waits until the result view's table holds
 * the expected number of rows. It then compares the rows, double-clicks a row to jump into the
 * editor, presses the report buttons and reads the PDFs back, or switches the rule preset. Rows
 * are flattened to "status|title|file|target" strings taken from columns 0, 3, 4 and 5. The preset
 * preference is cleared after each test so that no test depends on the order they run in.
 */
package kr.co.galnetra.epub.solution.wcag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.service.prefs.Preferences;

import kr.co.galnetra.epub.solution.tests.Dialogs;
import kr.co.galnetra.epub.solution.tests.E4Fixture;
import kr.co.galnetra.epub.solution.tests.SampleProject;
import kr.co.galnetra.epub.solution.tests.Widgets;

/** The WCAG check (menu WCAG > WCAG 검사), its result view with jump to the issue, and the PDF reports. */
class WcagReportTest {
    /**
     * Command id executed for every run of the check, including the run that is expected to fail
     * with an error dialog.
     */
    private static final String CHECK = "kr.co.galnetra.epub.solution.command.wcagcheck";
    private final Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
    /**
     * Sub-node holding the "preset" key that selects which rules the check applies.
     */
    private final Preferences wcagPrefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution/wcag");
    @TempDir
    Path tmp;
    private IProject project;

    /** The sample project with five known faults: no lang, an image without alt, h1 -> h3, image/jpg in the OPF, a nav without landmarks. */
    @BeforeEach
    void faultyProject(TestInfo test) throws Exception {
        // The project is named after the test method, so each test edits its own copy of the
        // files.
        project = SampleProject.open(test.getTestMethod().orElseThrow().getName());
        Path dir = project.getLocation().toFile().toPath();
        Path chapter = dir.resolve("OEBPS/Text/chapter1.xhtml");
        // Stripping the lang attributes and inserting an h3 and an img without alt after the h1
        // yields the missing-lang, heading-jump and missing-alt faults; the img and h3 carry ids
        // so the jump can find them.
        Files.writeString(chapter, Files.readString(chapter).replace(" xml:lang=\"ko\" lang=\"ko\"", "")
                .replace("</h1>", "</h1>\n    <h3 id=\"h3_1\">절</h3>\n    <img id=\"img_1\" src=\"../Images/photo.jpg\"/>"));
        Path opf = dir.resolve("OEBPS/content.opf");
        // The image/jpg media type is the non-standard one the check reports as a FAIL on
        // content.opf.
        Files.writeString(opf, Files.readString(opf).replace("</manifest>",
                "  <item id=\"photo\" href=\"Images/photo.jpg\" media-type=\"image/jpg\"/>\n  </manifest>"));
        // The files were written through java.nio rather than the workspace API, so a refresh is
        // needed before the workspace sees the new content.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
    }

    @AfterEach
    void defaultPreset() {
        // Removing the key returns the check to its default rule set for the next test.
        wcagPrefs.remove("preset");
    }

    @Test
    void checkListsTheFaultsAndDoubleClickOpensTheFileAtTheIssue() throws Exception {
        Table table = runCheck(5);
        // List equality is order-sensitive, so this also fixes the order the view shows: both FAIL
        // rows come before the three WARN rows.
        assertEquals(List.of("FAIL|이미지 media-type 비표준(image/jpg)|content.opf|Images/photo.jpg", "FAIL|대체 텍스트(alt) 누락|chapter1.xhtml|#img_1",
                "WARN|헤딩 레벨 점프(h1→h3)|chapter1.xhtml|#h3_1", "WARN|landmarks nav 권장|nav.xhtml|nav",
                "WARN|문서 언어(lang) 누락|chapter1.xhtml|html"), rows(table));

        // Row 1 is the missing-alt row in the list above.
        jumpTo(table, 1, "chapter1.xhtml", "img_1"); // 대체 텍스트 누락: 더블클릭
    }

    @Test
    void aSecondDoubleClickShowsTheOtherFileAtItsIssue() throws Exception {
        Path dir = project.getLocation().toFile().toPath();
        // chapter2 is chapter1 without the h3 and with img_2, so it adds exactly a missing-alt row
        // and a missing-lang row: 5 + 2 = 7 rows.
        Files.writeString(dir.resolve("OEBPS/Text/chapter2.xhtml"), Files.readString(dir.resolve("OEBPS/Text/chapter1.xhtml"))
                .replace("<h3 id=\"h3_1\">절</h3>", "").replace("img_1", "img_2"));
        Path opf = dir.resolve("OEBPS/content.opf");
        Files.writeString(opf, Files.readString(opf).replace("</manifest>", "<item id=\"c2\" href=\"Text/chapter2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>")
                .replace("</spine>", "<itemref idref=\"c2\"/></spine>"));
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        Table table = runCheck(7);
        // Rows are looked up by content rather than index, because this test does not fix the
        // order among the two files' rows.
        jumpTo(table, rows(table).indexOf("FAIL|대체 텍스트(alt) 누락|chapter1.xhtml|#img_1"), "chapter1.xhtml", "img_1");
        // Focus goes back to the main window so that the second jump starts from the same state as
        // the first.
        E4Fixture.activateMainWindow();
        jumpTo(table, rows(table).indexOf("FAIL|대체 텍스트(alt) 누락|chapter2.xhtml|#img_2"), "chapter2.xhtml", "img_2");
    }

    /** Double-clicks row {@code row} and waits until the file's editor is shown in front with the caret at the element. */
    private void jumpTo(Table table, int row, String file, String id) {
        // A double-click is simulated as a DefaultSelection event whose item is the row, with the
        // row also selected.
        table.setSelection(row);
        Event e = new Event();
        e.item = table.getItem(row);
        table.notifyListeners(SWT.DefaultSelection, e);
        EPartService parts = E4Fixture.get(EPartService.class);
        String path = project.getFile("OEBPS/Text/" + file).getLocation().toOSString();
        // The editor opens asynchronously, so this waits up to 5000 ms for the active part's
        // persisted "filePath" to equal the file's OS path.
        E4Fixture.waitUntil(() -> parts.getActivePart() != null && path.equals(parts.getActivePart().getPersistedState().get("filePath")), 5000);
        assertTrue(parts.isPartVisible(parts.getActivePart()), file);
        SourceViewer viewer = parts.getActivePart().getContext().get(SourceViewer.class);
        // The expected caret offset is the index of the first id="…" in the editor text; if the id
        // were absent, indexOf would give -1 and the wait would time out.
        E4Fixture.waitUntil(() -> viewer.getTextWidget().getCaretOffset() == viewer.getDocument().get().indexOf("id=\"" + id + "\""), 5000);
    }

    @Test
    void freeAndPaidReportsAreWrittenAsPdfsNamingTheIssues() throws Exception {
        // Reports are written under this folder, in a subfolder named after the project, which is
        // the path read below.
        prefs.put("ebook_publish_folder", tmp.toString());
        Composite view = runCheck(5).getParent();
        Path out = tmp.resolve(project.getName());
        String free = report(view, "무료 보고서 생성", out, "wcag-report-free-");
        assertTrue(free.contains("WCAG접근성요약리포트(무료)") && free.contains("대체텍스트(alt)누락") && free.contains("landmarksnav권장"), free);
        // The paid prefix is longer than "wcag-report-" so that it cannot also match the free
        // report, which is still in the folder and would break the single-file check.
        String paid = report(view, "유료 보고서 생성", out, "wcag-report-2");
        // The expected phrases are written without spaces because report() strips all whitespace
        // from the PDF text.
        assertTrue(paid.contains("WCAG접근성리포트(전체)") && paid.contains("이미지media-type비표준(image/jpg)") && paid.contains("헤딩레벨점프(h1→h3)"), paid);
    }

    @Test
    void thePresetInThePreferencesChoosesTheRules() {
        // The KDP preset drops the nav rule, so the same project yields 4 rows instead of 5.
        wcagPrefs.put("preset", "KDP"); // Amazon KDP: no nav rule
        assertTrue(rows(runCheck(4)).stream().noneMatch(r -> r.contains("landmarks")));
    }

    @Test
    void aProjectWithoutContentOpfShowsTheError() throws Exception {
        // Deleting through the workspace API keeps the workspace in sync without a refresh.
        project.getFile("OEBPS/content.opf").delete(true, null);
        List<String> texts = new ArrayList<>();
        // The error dialog is modal, so the handler is registered before the command runs; it
        // collects the dialog's label texts and then presses OK.
        Dialogs.whenShell(s -> "WCAG 검사 오류".equals(s.getText()), s -> {
            labels(s, texts);
            Dialogs.press(s, IDialogConstants.OK_ID);
        });
        E4Fixture.executeCommand(CHECK, Map.of());
        E4Fixture.waitUntil(() -> !texts.isEmpty(), 5000);
        assertTrue(texts.contains("content.opf를 찾을 수 없습니다."), texts.toString());
    }

    private static Table runCheck(int issues) {
        E4Fixture.executeCommand(CHECK, Map.of());
        MPart part = E4Fixture.get(EPartService.class).findPart("kr.co.galnetra.epub.solution.wcag.ui.wcagResult");
        // Passing null text makes find return the first Table in the result view.
        Table table = find((Composite) part.getWidget(), Table.class, null);
        // The check fills the table asynchronously; a different row count makes this wait time
        // out.
        E4Fixture.waitUntil(() -> table.getItemCount() == issues, 5000);
        return table;
    }

    private static List<String> rows(Table table) {
        List<String> rows = new ArrayList<>();
        // Columns 1 and 2 are left out of the flattened row.
        for (TableItem it : table.getItems()) rows.add(it.getText(0) + "|" + it.getText(3) + "|" + it.getText(4) + "|" + it.getText(5));
        return rows;
    }

    /** Presses the result view's report button, answers its closing message and reads the new PDF's text back (without spaces). */
    private static String report(Composite view, String button, Path out, String prefix) throws Exception {
        // A one-element array lets the dialog handler set the flag from inside the lambda.
        boolean[] done = {false};
        Dialogs.whenShell(s -> "WCAG 보고서 생성 완료".equals(s.getText()), s -> {
            done[0] = true;
            Dialogs.press(s, IDialogConstants.OK_ID);
        });
        find(view, Button.class, button).notifyListeners(SWT.Selection, new Event());
        E4Fixture.waitUntil(() -> done[0], 10000);
        // Only files with the given prefix and a .pdf ending count, so exactly one report of each
        // kind must exist.
        File[] pdfs = out.toFile().listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        try (PDDocument doc = PDDocument.load(pdfs[0])) {
            // All whitespace is removed so the comparison does not depend on how the PDF text
            // extractor breaks lines or spaces words.
            return new PDFTextStripper().getText(doc).replaceAll("\\s", "");
        }
    }

    private static <C extends Control> C find(Composite parent, Class<C> type, String text) {
        // With a non-null text the predicate casts to Button, so text matching only works when
        // looking for buttons; null matches the first control of the type.
        return Widgets.first(parent, type, c -> text == null || text.equals(((Button) c).getText()));
    }

    private static void labels(Composite parent, List<String> texts) {
        Widgets.all(parent, Label.class).forEach(l -> texts.add(l.getText()));
    }
}
