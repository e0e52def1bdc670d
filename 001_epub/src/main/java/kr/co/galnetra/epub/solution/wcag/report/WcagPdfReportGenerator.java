/*
 * Checks the inputs for a WCAG PDF report, makes sure the output file's parent folder exists, and
 * then passes every argument unchanged to WcagPdfReport.createPdf, which renders the document. It
 * has no state, and the private constructor means it is only used through its static method.
 */
package kr.co.galnetra.epub.solution.wcag.report;

import java.io.File;
import java.io.InputStream;

import kr.co.galnetra.epub.solution.wcag.model.WcagReportData;
import kr.co.galnetra.epub.solution.wcag.model.WcagType;

public class WcagPdfReportGenerator {

    private WcagPdfReportGenerator() {}

    /**
     * PDF 생성 (출력 폴더가 없으면 생성)
     */
    public static void createPdf(
            File outPdf,
            WcagType wcagType,
            WcagReportData data,
            InputStream fontRegularTtf,
            InputStream fontBoldTtf,
            boolean includePass,
            int maxIssues,
            InputStream watermarkPng
    ) throws Exception {

        // These checks fail before any folder is created; wcagType, maxIssues and watermarkPng are
        // passed on without checks here.
        if (outPdf == null) throw new IllegalArgumentException("outPdf is null");
        if (data == null) throw new IllegalArgumentException("data is null");
        if (fontRegularTtf == null) throw new IllegalArgumentException("fontRegularTtf is null");
        if (fontBoldTtf == null) throw new IllegalArgumentException("fontBoldTtf is null");

        File parent = outPdf.getParentFile();
        // mkdirs also creates missing ancestor folders, and its boolean result is not checked; a
        // bare file name has a null parent and creates nothing.
        if (parent != null && !parent.exists()) parent.mkdirs();

        WcagPdfReport.createPdf(outPdf, wcagType, data, fontRegularTtf, fontBoldTtf, includePass, maxIssues, watermarkPng);
    }
}
