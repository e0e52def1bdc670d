/*
 * Exports the sample EPUB project to PDF through the export wizard and checks the file with
 * PDFBox. Before each test, four copies of chapter 1 are added to the manifest and spine, which
 * gives seven spine pages. runWizard queues a handler that fills the wizard's exclude and
 * max-pages fields and presses Finish, and then runs the export command. Message dialogs are
 * answered by handlers registered before that call. The PDF is expected in the project root, named
 * after the test method plus .pdf.
 */
package kr.co.galnetra.epub.solution.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

import kr.co.galnetra.epub.solution.tests.Dialogs;
import kr.co.galnetra.epub.solution.tests.E4Fixture;
import kr.co.galnetra.epub.solution.tests.SampleProject;
import kr.co.galnetra.epub.solution.tests.Widgets;

/** 내보내기 > PDF 내보내기 (PdfExportWizard) on the sample project with four more chapters. */
class PdfExportTest {
    private static final String CMD = "kr.co.galnetra.epub.solution.command.exportpdf";
    private IProject project;
    private String name;

    @BeforeEach
    void project(TestInfo test) throws Exception {
        // The test method name is both the sample project's name and the stem of the PDF file the
        // tests look for.
        name = test.getTestMethod().orElseThrow().getName();
        project = SampleProject.open(name);
        // spine: 1 cover, 2 nav, 3 chapter1, 4-7 chapter2..5
        Path oebps = project.getLocation().toFile().toPath().resolve("OEBPS");
        String items = "", refs = "";
        for (int i = 2; i <= 5; i++) {
            // Each copy gets its own chapter number and replaces the shared body sentence with
            // "Chapter<i> 본문", so only chapter 1 keeps that sentence and each page's text can be
            // told apart.
            Files.writeString(oebps.resolve("Text/chapter" + i + ".xhtml"), Files.readString(oebps.resolve("Text/chapter1.xhtml"))
                    .replace("1장", i + "장").replace("GomsBook 편집기로 만든 예제 EPUB 입니다.", "Chapter" + i + " 본문"));
            items += "<item id=\"c" + i + "\" href=\"Text/chapter" + i + ".xhtml\" media-type=\"application/xhtml+xml\"/>";
            refs += "<itemref idref=\"c" + i + "\"/>";
        }
        Path opf = oebps.resolve("content.opf");
        // Inserting before the closing tags appends the new entries, so chapters 2 to 5 take spine
        // positions 4 to 7, after the existing three.
        Files.writeString(opf, Files.readString(opf).replace("</manifest>", items + "</manifest>").replace("</spine>", refs + "</spine>"));
    }

    @Test
    void exportWritesTheSpineWithoutExcludedPagesUpToMaxPages() throws Exception {
        Path chapter4 = project.getLocation().toFile().toPath().resolve("OEBPS/Text/chapter4.xhtml");
        Files.writeString(chapter4, Files.readString(chapter4).replace("Chapter4 본문", "Chapter4 본문 Right: 3번이 정답"));
        Dialogs.whenOpen(MessageDialog.class, d -> "PDF 내보내기".equals(d.getShell().getText()), d -> Dialogs.press(d.getShell(), 0));
        // Removing positions 2, 4 and 5 from 1..7 leaves the cover, chapter 1, chapter 4 and
        // chapter 5; max pages 3 then keeps the first three, which is why chapter 4 lands on page
        // 3.
        runWizard("2, 4-5", "3", false);
        File pdf = project.getLocation().append(name + ".pdf").toFile();
        try (PDDocument doc = PDDocument.load(pdf)) {
            assertEquals(3, doc.getNumberOfPages()); // 표지, 1장, 4장 (5장은 최대 페이지 수로 잘림)
            PDFTextStripper strip = new PDFTextStripper();
            String all = strip.getText(doc);
            // Page numbers are 1-based and inclusive, so a start and end of 2 extract page 2
            // alone.
            strip.setStartPage(2);
            strip.setEndPage(2);
            assertTrue(strip.getText(doc).contains("GomsBook 편집기로 만든 예제 EPUB 입니다."), all);
            strip.setStartPage(3);
            strip.setEndPage(3);
            assertTrue(strip.getText(doc).contains("Chapter4 본문 Right: 3번이 정답"), all); // 본문의 "Right:" 는 CSS 가 아니다
            for (String gone : List.of("Chapter2", "Chapter3", "Chapter5", "목차")) {
                assertFalse(all.contains(gone), gone + " in " + all);
            }
        }
    }

    @Test
    void excludingEveryPageIsRefused() throws Exception {
        List<String> shown = new ArrayList<>();
        Dialogs.whenOpen(MessageDialog.class, d -> "PDF 내보내기 실패".equals(d.getShell().getText()), d -> {
            shown.addAll(labels(d.getShell()));
            Dialogs.press(d.getShell(), 0);
        });
        // The range 1-7 covers all seven spine pages and max is left empty; cancel is set because
        // a refused Finish leaves the wizard open.
        runWizard("1-7", "", true);
        assertTrue(shown.contains("제외 페이지 적용 후 PDF로 변환할 페이지가 없습니다."), shown.toString());
        assertFalse(project.getLocation().append(name + ".pdf").toFile().exists());
    }

    /** Fills the options page (exclude pages, max pages), presses Finish (and then Cancel if the wizard stays open). */
    private static void runWizard(String exclude, String max, boolean cancel) {
        Dialogs.whenOpen(WizardDialog.class, d -> true, d -> {
            // Index 0 is taken as the exclude field and index 1 as max pages, so this depends on
            // the order in which Widgets.all returns the page's Text widgets.
            List<Text> texts = texts((Composite) d.getCurrentPage().getControl(), new ArrayList<>());
            texts.get(0).setText(exclude);
            texts.get(1).setText(max);
            Dialogs.press(d.getShell(), IDialogConstants.FINISH_ID);
            if (cancel) Dialogs.press(d.getShell(), IDialogConstants.CANCEL_ID);
        });
        E4Fixture.executeCommand(CMD, Map.of());
    }

    private static List<Text> texts(Composite parent, List<Text> out) {
        out.addAll(Widgets.all(parent, Text.class));
        return out;
    }

    private static List<String> labels(Composite parent) {
        return Widgets.all(parent, Label.class).stream().map(Label::getText).toList();
    }
}
