package kr.co.galnetra.epub.solution.accessibility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

import kr.co.galnetra.epub.solution.dialogs.ContrastCheckerDialog;
import kr.co.galnetra.epub.solution.tests.Dialogs;
import kr.co.galnetra.epub.solution.tests.E4Fixture;
import kr.co.galnetra.epub.solution.tests.SampleProject;
import kr.co.galnetra.epub.solution.tests.Widgets;

/** The 접근성 menu on a sample project with a skipped heading, an image without alt, a table without caption, ... */
class AccessibilityTest {
    private static final String CMD = "kr.co.galnetra.epub.solution.command.";
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\n"
            + "<head><title>2장</title><link rel=\"stylesheet\" type=\"text/css\" href=\"../Styles/style1.css\"/></head>\n<body>\n";
    @TempDir
    Path tmp;
    private IProject project;
    private Path text;

    @BeforeEach
    void openSample(TestInfo test) throws Exception {
        project = SampleProject.open(test.getTestMethod().orElseThrow().getName());
        text = project.getFolder("OEBPS/Text").getLocation().toFile().toPath();
    }

    @Test
    void headingCheckShowsTheSkippedLevel() throws Exception {
        chapter2("<h1>2장</h1><h3>건너뛴 제목</h3>");
        Table table = table(run("a11y.headingcheck", "AccessibilityHeadingCheckResultPart"));
        assertTrue(rows(table).contains("chapter2.xhtml|HEADING_LEVEL_JUMP|h3|h1 다음에 h3 가 옵니다 (단계 건너뜀)."), rows(table).toString());
    }

    @Test
    void headingEditWritesTheCheckedHeadingsIntoNavAndTheOpenEditor() throws Exception {
        Path chapter1 = text.resolve("chapter1.xhtml");
        Files.writeString(chapter1, Files.readString(chapter1).replace("</section>", "<h2 id=\"s1\">1절</h2><h2>2절</h2></section>"));
        MPart part = run("a11y.headingedit", "AccessibilityHeadingEditPart");
        headingRows().stream().filter(r -> "s1".equals(r.getId()) || "2절".equals(r.getText())).forEach(r -> r.setInToc(true));
        click(part, "nav.xhtml생성");
        assertTrue(headingRows().stream().filter(r -> "2절".equals(r.getText())).findFirst().orElseThrow().isInToc()); // id 없는 제목도 만든 nav 에 있다
        String nav = Files.readString(text.resolve("nav.xhtml"));
        assertTrue(nav.contains("<li><a href=\"../Text/chapter1.xhtml\">1장</a></li>") && nav.contains("<a href=\"../Text/chapter1.xhtml#s1\">1절</a>"), nav);
        String path = text.resolve("nav.xhtml").toString();
        MPart editor = E4Fixture.get(EPartService.class).getParts().stream()
                .filter(p -> path.equals(p.getPersistedState().get("filePath"))).findFirst().orElseThrow();
        E4Fixture.waitUntil(() -> editor.getContext().get(SourceViewer.class).getDocument().get().contains("#s1"), 5000);
    }

    @Test
    void imageAltIsSavedToTheSourceAndTheLoiIsWritten() throws Exception {
        chapter2("<h1>2장</h1><img src=\"../Images/cover.png\"/>");
        Dialogs.answer("LOI 파일 없음", 0);
        MPart part = run("a11y.images", "AccessibilityImageEditPart");
        assertTrue(rows(table(part)).contains("chapter2.xhtml|../Images/cover.png|cover|(없음)||"), rows(table(part)).toString());
        @SuppressWarnings("unchecked")
        List<ImageRow> images = (List<ImageRow>) context().get("ImageRowsForEdit");
        images.stream().filter(r -> r.getFile().getName().equals("chapter2.xhtml")).findFirst().orElseThrow().setAlt("둘째 그림");
        click(part, "alt 저장");
        assertTrue(Files.readString(text.resolve("chapter2.xhtml")).contains("<img src=\"../Images/cover.png\" alt=\"둘째 그림\" />"));
        click(part, "loi.xhtml생성");
        String loi = Files.readString(text.resolve("loi.xhtml"));
        assertTrue(loi.contains("<nav epub:type=\"loi\" id=\"loi\">") && loi.indexOf("표지 그림") < loi.indexOf("둘째 그림"), loi);
    }

    @Test
    void tableIdAndCaptionEditsGoIntoTheChapterAndTheLot() throws Exception {
        chapter2("<h1>2장</h1><table id=\"t1\"><tr><td>1</td></tr></table><table id=\"t2\"><tr><td>2</td></tr></table>");
        Dialogs.answer("LOT 파일 없음", 0);
        MPart part = run("a11y.tables", "AccessibilityTableEditPart");
        assertEquals(List.of("chapter2.xhtml|t1||", "chapter2.xhtml|t2||"), rows(table(part)));
        @SuppressWarnings("unchecked")
        List<TableRow> tables = (List<TableRow>) context().get("TableRowsForEdit");
        tables.get(1).setId("seed-months");
        tables.get(1).setCaption("씨앗 심는 달");
        click(part, "lot.xhtml생성");
        assertTrue(Files.readString(text.resolve("lot.xhtml")).contains("<li><a href=\"../Text/chapter2.xhtml#seed-months\">씨앗 심는 달</a></li>"));
        String chapter = Files.readString(text.resolve("chapter2.xhtml"));
        assertTrue(chapter.contains("<table id=\"t1\"><tr>") && chapter.contains("<table id=\"seed-months\"><caption>씨앗 심는 달</caption><tr>"), chapter);
    }

    @Test
    void missingMetadataIsProposedAndSavedIntoTheOpf() throws Exception {
        Path opf = project.getFile("OEBPS/content.opf").getLocation().toFile().toPath();
        Files.writeString(opf, Files.readString(opf).replaceAll("\\s*<meta property=\"schema:accessibility(Hazard|Summary)\">[^<]*</meta>", ""));
        project.refreshLocal(2, null);
        MPart part = run("a11y.meta", "AccessibilityMetaEditPart");
        assertTrue(rows(table(part)).contains("접근성 위험요인(accessibilityHazard)|필수|없음|none"), rows(table(part)).toString());
        click(part, "content.opf 저장");
        String saved = Files.readString(opf);
        assertTrue(saved.contains("<meta property=\"schema:accessibilityHazard\">none</meta>")
                && saved.contains("<meta property=\"schema:accessibilityFeature\">structuralNavigation</meta>"), saved);
        assertTrue(rows(table(part)).contains("접근성 위험요인(accessibilityHazard)|필수|있음|none"));
    }

    @Test
    void contrastScanFailsTheFaintText() throws Exception {
        Files.writeString(project.getFile("OEBPS/Styles/style1.css").getLocation().toFile().toPath(), ".faint { color: #999999; }\n");
        chapter2("<h1>2장</h1><p class=\"faint\">흐린 글</p>");
        MPart part = run("a11y.contrastscan", "AccessibilityContrastAnalysisPart");
        assertTrue(widgets((Composite) part.getWidget(), Label.class).get(0).getText().startsWith("전체: 1건, PASS: 0건, FAIL: 1건"));
        assertEquals(List.of("chapter2.xhtml|style1.css|.faint|#999999|#FFFFFF|2.85|FAIL"), rows(table(part)));
    }

    @Test
    void contrastCheckerShowsTheRatioOfTheTwoColours() {
        ContrastCheckerDialog[] opened = new ContrastCheckerDialog[1];
        List<String> shown = new ArrayList<>();
        Dialogs.whenOpen(ContrastCheckerDialog.class, d -> true, d -> {
            opened[0] = d;
            List<Text> fields = widgets(d.getShell(), Text.class).stream().filter(Text::getEditable).toList();
            fields.get(0).setText("#FFFFFF");
            fields.get(1).setText("#777777");
            widgets(d.getShell(), Label.class).forEach(l -> shown.add(l.getText()));
            Dialogs.press(d.getShell(), IDialogConstants.OK_ID);
        });
        E4Fixture.executeCommand(CMD + "a11y.contrastchecker", Map.of());
        assertTrue(shown.contains("4.48 : 1") && shown.contains("일반 텍스트 AA(4.5이상): 실패  /  일반 텍스트 AAA(7.0이상): 실패  /  큰 텍스트 AA(3.0이상): 통과"), shown.toString());
        assertEquals("#777777", opened[0].getSelectedFgHex());
    }

    @Test
    void straightQuotesInTextBecomeCurlyButAttributesStay() throws Exception {
        chapter2("<h1>2장</h1><p class=\"said\">그가 \"안녕\" 했다.</p>");
        MPart part = run("quotecheck", "QuoteResultEditPart");
        assertEquals(List.of("chapter2.xhtml|6|그가 \"안녕\" 했다.|그가 “안녕” 했다."), rows(table(part)));
        Dialogs.answer("따옴표 변환", 0);
        Dialogs.answer("변환 완료", 0);
        click(part, "변환하기");
        assertTrue(Files.readString(text.resolve("chapter2.xhtml")).contains("<p class=\"said\">그가 “안녕” 했다.</p>"));
        assertEquals(List.of(), rows(table(part)));
    }

    @Test
    void verificationPartListsEachCheck() throws Exception {
        chapter2("<h2>2장</h2><img src=\"../Images/cover.png\"/>");
        List<String> rows = rows(table(run("a11y.nld", "AccessibilityNldPart")));
        assertEquals(List.of("제목 구조(title, h1~h6)|실패|1|chapter2.xhtml: h1 이 없습니다.", "이미지 대체 텍스트(alt)|실패|1|chapter2.xhtml: ../Images/cover.png",
                "표 제목(caption)|통과|0|", "접근성 메타데이터(content.opf)|통과|0|", "명도 대비(4.5:1 이상)|통과|0|",
                "목차/그림 목록/표 목록|실패|1|loi.xhtml 없음"), rows);
    }

    @Test
    void quoteCheckWithoutATextFolderSaysSo() throws Exception {
        Files.move(text, text.resolveSibling("Text2"));
        Dialogs.answer("따옴표 확인", 0);
        int before = parts("QuoteResultEditPart").size();
        E4Fixture.executeCommand(CMD + "quotecheck", Map.of());
        E4Fixture.processEvents();
        assertEquals(before, parts("QuoteResultEditPart").size());
    }

    @Test
    void headingRulesFlagTitleEmptyHeadingsAndH1Count() throws Exception {
        Files.writeString(tmp.resolve("a.xhtml"), "<html><head></head><body><h1>A</h1><h2></h2><h1>B</h1></body></html>");
        Files.writeString(tmp.resolve("b.xhtml"), "<html><head><title> </title></head><body><p>x</p></body></html>");
        List<String> found = AccessibilityHeadingChecker.checkDirectory(tmp.toFile()).stream()
                .map(i -> i.getFile().getName() + " " + i.getType()).sorted().toList();
        assertEquals(List.of("a.xhtml H1_COUNT_OVER", "a.xhtml HEADING_EMPTY", "a.xhtml TITLE_MISSING", "b.xhtml HEADING_MISSING", "b.xhtml TITLE_EMPTY"), found);
    }

    @Test
    void contrastUsesTheCssDefaultsAndSkipsColoursItCannotRead() throws Exception {
        Files.writeString(tmp.resolve("s.css"), "@charset \"UTF-8\";\nbody { background-color: #000; }\n.a { color: #777; }\n.b { color: rgb(255, 255, 255); background: #fff url(x.png); }\n.c { color: hsl(0, 0%, 50%); }\n");
        Files.writeString(tmp.resolve("a.xhtml"), "<html><head><link rel=\"stylesheet\" href=\"s.css\"/></head><body class=\"a b c\"></body></html>");
        List<String> found = AccessibilityContrastService.scanTextFolderWithContrast(tmp.toFile()).stream()
                .map(r -> r.getSelector() + " " + r.getTextColor() + "/" + r.getBackgroundColor() + " " + r.getContrastRatioText() + " " + r.getPassText()).toList();
        assertEquals(List.of("body #000000/#000 1.00 FAIL", ".a #777/#000 4.69 PASS", ".b rgb(255, 255, 255)/#fff 1.00 FAIL"), found);
    }

    @Test
    void navWriterReplacesOnlyTheTocListOfAnExistingNav() throws Exception {
        Path nav = tmp.resolve("nav.xhtml");
        Files.writeString(nav, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns:epub=\"http://www.idpf.org/2007/ops\"><body>\n  <nav epub:type=\"toc\">\n    <h1>목차</h1>\n    <ol><li>옛 항목</li></ol>\n  </nav>\n  <nav epub:type=\"landmarks\"><ol><li>표지</li></ol></nav>\n</body></html>");
        HeadingRow row = new HeadingRow(new File("c&1.xhtml"), HeadingRow.RowType.TITLE, "title", 0, "1 < 2", "");
        row.setInToc(true);
        NavXhtmlWriter.writeNav(nav, List.of(row), Comparator.comparing(HeadingRow::getText));
        String once = Files.readString(nav);
        NavXhtmlWriter.writeNav(nav, List.of(row), Comparator.comparing(HeadingRow::getText));
        assertEquals(once, Files.readString(nav));
        assertTrue(once.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") && once.contains("<nav epub:type=\"landmarks\"><ol><li>표지</li></ol></nav>")
                && once.contains("<h1>목차</h1>\n    <ol>\n      <li><a href=\"../Text/c&amp;1.xhtml\">1 &lt; 2</a></li>\n    </ol>\n  </nav>"), once);
        assertFalse(once.contains("옛 항목"));
    }

    private void chapter2(String body) throws Exception {
        Files.writeString(text.resolve("chapter2.xhtml"), HEAD + body + "\n</body>\n</html>\n");
    }

    @SuppressWarnings("unchecked")
    private static List<HeadingRow> headingRows() {
        return (List<HeadingRow>) context().get("headingRowsForEdit");
    }

    private static IEclipseContext context() {
        return E4Fixture.application().getContext();
    }

    /** Runs the command and returns the new result part it opens in the preview stack (its id is {@code <class>_new}). */
    private static MPart run(String command, String partClass) {
        int before = parts(partClass).size();
        E4Fixture.executeCommand(CMD + command, Map.of());
        E4Fixture.waitUntil(() -> parts(partClass).size() > before && parts(partClass).get(before).getObject() != null, 10000);
        E4Fixture.processEvents();
        return parts(partClass).get(before);
    }

    private static List<MPart> parts(String partClass) {
        return E4Fixture.get(EModelService.class).findElements(E4Fixture.application(), partClass + "_new", MPart.class, null);
    }

    private static Table table(MPart part) {
        return widgets((Composite) part.getWidget(), Table.class).get(0);
    }

    /** The table's rows, each as its cells joined by "|". */
    private static List<String> rows(Table table) {
        List<String> rows = new ArrayList<>();
        for (TableItem item : table.getItems()) {
            StringBuilder row = new StringBuilder();
            for (int c = 0; c < table.getColumnCount(); c++) {
                row.append(c == 0 ? "" : "|").append(item.getText(c));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private static void click(MPart part, String label) {
        Button button = widgets((Composite) part.getWidget(), Button.class).stream().filter(b -> label.equals(b.getText())).findFirst().orElseThrow();
        button.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
        E4Fixture.processEvents();
    }

    private static <T extends Control> List<T> widgets(Composite parent, Class<T> type) {
        return Widgets.all(parent, type);
    }
}
