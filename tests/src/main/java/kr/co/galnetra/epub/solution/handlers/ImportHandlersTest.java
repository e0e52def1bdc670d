package kr.co.galnetra.epub.solution.handlers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.poi.hpsf.ClassID;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kr.co.galnetra.epub.solution.tests.Dialogs;
import kr.co.galnetra.epub.solution.tests.E4Fixture;
import kr.co.galnetra.epub.solution.tests.SampleProject;
import kr.dogfoot.hwplib.object.HWPFile;
import kr.dogfoot.hwplib.object.bodytext.control.gso.ControlPicture;
import kr.dogfoot.hwplib.object.bodytext.control.gso.GsoControlType;
import kr.dogfoot.hwplib.object.bodytext.paragraph.Paragraph;
import kr.dogfoot.hwplib.object.docinfo.BinData;
import kr.dogfoot.hwplib.object.docinfo.bindata.BinDataCompress;
import kr.dogfoot.hwplib.object.docinfo.bindata.BinDataType;
import kr.dogfoot.hwplib.tool.blankfilemaker.BlankFileMaker;
import kr.dogfoot.hwplib.writer.HWPWriter;

/** The 가져오기 menu (HWP and PDF into XHTML chapters, PDF font sizes). */
class ImportHandlersTest {
    private static final String CMD = "kr.co.galnetra.epub.solution.command.";
    @TempDir
    Path tmp;

    @Test
    void hwpBecomesAChapterInTheSpine() throws Exception {
        IProject project = SampleProject.open("importHwp");
        Dialogs.answerFileChooser(hwp("memo", "한글 문서 첫 문단", 2400).toString());
        E4Fixture.executeCommand(CMD + "converthwp", Map.of());
        E4Fixture.waitUntil(() -> opf(project).contains("<itemref idref=\"memo_xhtml\"/>"), 30000);
        assertTrue(opf(project).contains("href=\"Text/memo.xhtml\""));
        String xhtml = SampleProject.read(project, "OEBPS/Text/memo.xhtml");
        assertTrue(xhtml.contains("<h2>한글 문서 첫 문단</h2>"), xhtml); // 24pt → h2
        assertTrue(xhtml.contains("<img src=\"../Images/memo_BIN0001.png\" alt=\"\" />"), xhtml); // 문단의 그림
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(project.getFile("OEBPS/Images/memo_BIN0001.png").getLocation().toFile().toPath()));
    }

    @Test
    void brokenHwpLeavesTheProjectAlone() throws Exception {
        IProject project = SampleProject.open("importBadHwp");
        String before = opf(project);
        Path bad = Files.writeString(tmp.resolve("bad.hwp"), "not a hwp");
        Dialogs.answerFileChooser(bad.toString());
        E4Fixture.executeCommand(CMD + "converthwp", Map.of());
        E4Fixture.waitUntil(() -> Arrays.stream(Job.getJobManager().find(null)).noneMatch(j -> j.getName().startsWith("HWP")), 30000);
        assertFalse(project.getFile("OEBPS/Text/bad.xhtml").exists());
        assertEquals(before, opf(project));
    }

    @Test
    void pdfBecomesAChapterWithHeadingsAndImages() throws Exception {
        IProject project = SampleProject.open("importPdf");
        Dialogs.answerFileChooser(pdf().toString());
        E4Fixture.executeCommand(CMD + "convertpdf", Map.of());
        String xhtml = SampleProject.read(project, "OEBPS/Text/report.xhtml");
        assertTrue(xhtml.contains("<h1>Import Title</h1>") && xhtml.contains("<p>First body &amp; more</p>"), xhtml);
        assertTrue(xhtml.contains("<img src=\"../Images/report_1_1.png\" alt=\"\" />"), xhtml);
        assertTrue(project.getFile("OEBPS/Images/report_1_1.png").getLocation().toFile().length() > 0);
        String opf = opf(project);
        assertTrue(opf.contains("<itemref idref=\"report_xhtml\"/>") && opf.contains("href=\"Images/report_1_1.png\""), opf);
    }

    @Test
    void fontStatsPrintEachSizeOfThePdf() throws Exception {
        Path pdf = pdf();
        Dialogs.answerFileChooser(pdf.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            E4Fixture.executeCommand(CMD + "checkpdftextsize", Map.of());
        } finally {
            System.setOut(console);
        }
        String stats = out.toString("UTF-8");
        assertTrue(stats.contains("24.0pt : 11자  예) Import Title"), stats);
        assertTrue(stats.contains("12.0pt : 14자  예) First body & more"), stats);
        assertTrue(stats.contains("본문 크기: 12.0pt"), stats);
    }

    private static String opf(IProject project) {
        try {
            return SampleProject.read(project, "OEBPS/content.opf");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A one-paragraph HWP with a picture, written by hwplib, with the summary stream Hangul writes (Tika's HwpV5Parser needs it). */
    private Path hwp(String name, String text, int baseSize) throws Exception {
        HWPFile hwp = BlankFileMaker.make();
        Paragraph p = hwp.getBodyText().getSectionList().get(0).getParagraph(0);
        p.getText().insertString(p.getText().getCharList().size() - 1, text);
        p.getHeader().setCharacterCount(p.getText().getCharSize());
        int shape = (int) p.getCharShape().getPositonShapeIdPairList().get(0).getShapeId();
        hwp.getDocInfo().getCharShapeList().get(shape).setBaseSize(baseSize);
        BinData bin = hwp.getDocInfo().addNewBinData(); // 문단에 든 그림 하나 (BIN0001.png)
        bin.getProperty().setType(BinDataType.Embedding);
        bin.setBinDataID(1);
        bin.setExtensionForEmbedding("png");
        hwp.getBinData().addNewEmbeddedBinaryData("BIN0001.png", new byte[] {1, 2, 3}, BinDataCompress.ByStorageDefault);
        p.getText().addExtendCharForGSO();
        ((ControlPicture) p.addNewGsoControl(GsoControlType.Picture)).getShapeComponentPicture().getPictureInfo().setBinItemID(1);
        Path file = tmp.resolve(name + ".hwp");
        HWPWriter.toFile(hwp, file.toString());
        try (POIFSFileSystem fs = new POIFSFileSystem(file.toFile(), false)) {
            SummaryInformation si = new SummaryInformation();
            si.getFirstSection().setFormatID(new ClassID("{9FA2B660-1061-11D4-B4C6-006097C09D8C}"));
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            si.write(b);
            fs.createDocument(new ByteArrayInputStream(b.toByteArray()), "\u0005HwpSummaryInformation");
            fs.writeFilesystem();
        }
        return file;
    }

    /** One page: a 24pt title, a 12pt body line, an 8x8 image. */
    private Path pdf() throws Exception {
        Path file = tmp.resolve("report.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA_BOLD, 24);
                cs.newLineAtOffset(72, 700);
                cs.showText("Import Title");
                cs.setFont(PDType1Font.HELVETICA, 12);
                cs.newLineAtOffset(0, -40);
                cs.showText("First body & more");
                cs.endText();
                cs.drawImage(LosslessFactory.createFromImage(doc, new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)), 72, 500);
            }
            doc.save(file.toFile());
        }
        return file;
    }
}
