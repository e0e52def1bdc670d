/*
 * Renders a WCAG check result as an A4 PDF with PDFBox: a cover and summary page, then detail
 * pages, plus an appendix page when the report is not the free type. createPdf drives the whole
 * flow. It sorts the issues by status, trims them for the detail table, loads both embedded fonts
 * and the optional watermark into one PDDocument, then writes each page through its own
 * PDPageContentStream using the static helpers. All helpers share the palette and layout constants
 * and move a y cursor downward, taking a top y and returning the next free y. Two wrap paths
 * exist: wrap and wrapLimit feed the paid detail table and its page-count estimate, while
 * splitToLines and wrapText feed the free two-table page.
 */
package kr.co.galnetra.epub.solution.wcag.report;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kr.co.galnetra.epub.solution.wcag.model.WcagIssue;
import kr.co.galnetra.epub.solution.wcag.model.WcagReportData;
import kr.co.galnetra.epub.solution.wcag.model.WcagType;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;

/**
 * WCAG 점검 결과 PDF 생성기 (PDFBox + Unicode TTF Embed)
 * - 폰트 InputStream은 "문서 생성 끝날 때까지" 열린 상태로 유지해야 함
 * - Watermark(PNG) 지원
 */
public class WcagPdfReport
{
    // =========================
    // Palette
    // =========================
    private static final Color C_TITLE = new Color(0x0B, 0x25, 0x45);
    /**
     * Body text color. C_MUTED is used for the header, footer, labels and mini-table file names,
     * and C_LINE for rules and row borders.
     */
    private static final Color C_TEXT = new Color(0x1F, 0x29, 0x37);
    private static final Color C_MUTED = new Color(0x6B, 0x72, 0x80);
    private static final Color C_LINE = new Color(0xE5, 0xE7, 0xEB);
    private static final Color C_CARD = new Color(0xF8, 0xFA, 0xFC);

    /**
     * Status colors shared by statusColor, the summary cards, and the distribution bar segments
     * and their labels.
     */
    private static final Color C_PASS = new Color(0x22, 0xC5, 0x5E);
    private static final Color C_WARN = new Color(0xF5, 0x9E, 0x0B);
    private static final Color C_FAIL = new Color(0xEF, 0x44, 0x44);

    /**
     * Light background used only for detail-table rows whose status cell reads FAIL in
     * drawTableRowWrap.
     */
    private static final Color C_FAIL_ROW = new Color(0xFE, 0xF2, 0xF2);

    // =========================
    // Layout
    // =========================
    private static final float PAGE_W = PDRectangle.A4.getWidth();
    /**
     * A4 measured in PDF points, about 595.28 by 841.89; every y used below is measured up from
     * the bottom edge.
     */
    private static final float PAGE_H = PDRectangle.A4.getHeight();
    /**
     * Page margin in points. The usable width PAGE_W - 2 * M is about 491.28, and it is the width
     * of every full-width table, box and wrapped paragraph.
     */
    private static final float M = 52f;

    /**
     * Vertical step between wrapped lines and bullets. Detail-table rows are sized as lines * LH +
     * 8, so a 3-line row is 51.5 points tall.
     */
    private static final float LH = 14.5f;
    /**
     * Detail-table cap for the full report when the caller passes a maxIssues of zero or less.
     */
    private static final int MAX_ISSUES_IN_PDF = 60;

    /**
     * Detail column widths in points, in the order status, category, code, summary, file, target,
     * guide. The six fixed widths sum to 390. The trailing 0 is replaced by buildDetailCols with
     * the remaining width, about 101.28 on A4.
     */
    private static final float[] DETAIL_COLS = {
            40f,  // 상태
            40f,  // 영역
            42f,  // 기준
            80f,  // 요약
            90f,  // 파일
            98f,  // 대상
            0f    // 수정 가이드(flex)
    };

    /**
     * Builds the whole report and saves it to outPdf. wcagType is not null-checked, so any value
     * other than FREE, null included, produces the full report with paging and the appendix. The
     * free report forces PASS out and caps each of its tables at 10 rows. The full report keeps
     * includePass and uses maxIssues, or 60 when maxIssues is zero or less; for example, maxIssues
     * 25 shows at most 25 detail rows. watermarkPng may be null, in which case no watermark is
     * drawn.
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
    ) throws IOException {

        Objects.requireNonNull(outPdf, "outPdf");
        Objects.requireNonNull(data, "data");
        Objects.requireNonNull(fontRegularTtf, "fontRegularTtf");
        Objects.requireNonNull(fontBoldTtf, "fontBoldTtf");

        // isFree selects every later branch: the report title, the extra notice on page one, the
        // second-page layout and whether the appendix is added.
        boolean isFree = wcagType == WcagType.FREE;

        // 무료: PASS 제외 / TopN 제한
        final boolean includePassEffective = isFree ? false : includePass;
        final int limitEffective = isFree ? 10 : (maxIssues > 0 ? maxIssues : MAX_ISSUES_IN_PDF);

        // pageNo is incremented each time a page is added and is passed to header and footer; only
        // the footer prints it.
        int pageNo = 0;
        // A single timestamp in local time is taken once, so every footer shows the same value.
        String generatedAt = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

        // meta 방어 + 키 호환
        String projectName = pickMeta(data.meta, "프로젝트", "Project", "project", "프로젝트명", "Project Name");
        String presetName  = pickMeta(data.meta, "프리셋", "Preset", "preset", "검사 프리셋", "검증 프리셋");

        // 정렬/트림 (data.issues 원본은 건드리지 않음)
        List<WcagIssue> sorted = sortIssuesForReport(data.issues);
        List<WcagIssue> issuesForPdf = trimForPdf(sorted, includePassEffective, limitEffective);

        try (PDDocument doc = new PDDocument()) {

            // ✅ Embed 폰트를 로드된 상태로 사용
            PDType0Font fontR = PDType0Font.load(doc, fontRegularTtf, true);
            PDType0Font fontB = PDType0Font.load(doc, fontBoldTtf, true);

            PDImageXObject watermark = null;
            if (watermarkPng != null) {
                // The PNG is read into memory once and becomes a single image object that every
                // page's content stream draws.
                byte[] bytes = IOUtils.toByteArray(watermarkPng);
                watermark = PDImageXObject.createFromByteArray(doc, bytes, "splash.png");
            }

            // Takes up to five FAIL issues in sorted order from the untrimmed list, so the
            // page-one mini table does not depend on includePass or the detail cap.
            List<WcagIssue> topFail5 = sorted.stream()
                    .filter(i -> i.status == WcagIssue.Status.FAIL)
                    .limit(5)
                    .collect(Collectors.toList());

            // =========================
            // Page 1: 표지 + 요약
            // =========================
            PDPage p1 = new PDPage(PDRectangle.A4);
            doc.addPage(p1);
            pageNo++;

            // Each page's stream is closed before the next page's stream is opened. The watermark
            // is painted first, so all later text and boxes lie on top of it.
            try (PDPageContentStream cs = new PDPageContentStream(doc, p1)) {
                drawWatermark(doc, cs, watermark);

                header(cs, fontR, pageNo, "표지");

                // Content starts 30 points below the top margin, at about 759.89, which is clear
                // of the header rule at PAGE_H - 50.
                float y = PAGE_H - M - 30f;
                String reportTitle = (wcagType == WcagType.FREE) ? "WCAG 접근성 요약 리포트 (무료)" : "WCAG 접근성 리포트 (전체)";
                // text returns y minus the font size minus 6, so this 20-point title moves the
                // cursor down 26 points.
                y = text(cs, fontB, 20, M, y, C_TITLE, reportTitle);
                y -= 6f;

                y = paragraph(cs, fontR, 11, M, y, C_TEXT,
                        "전자책(EPUB) 제작물에 대해 WCAG 2.2 AA 및 EPUB 3 접근성 권고 기준으로 핵심 항목을 자동 점검한 결과 요약입니다.");

                if (isFree) {
                    y -= 10f;
                    y = paragraph(cs, fontR, 10.5f, M, y, C_TEXT,
                            "※ 무료 리포트는 핵심 요약과 상위 이슈만 제공합니다. 전체 상세 항목/부록은 유료 리포트에서 확인할 수 있습니다.");
                    y -= 4f;
                }

                // 메타 테이블
                y -= 14f;
                // The meta box has a fixed height of 92 and returns its bottom edge, so the next
                // gap is measured from under the box.
                y = drawMetaTable(cs, fontR, fontB, M, y, PAGE_W - 2 * M, data.meta);

                // 요약 카드(3개)
                y -= 14f;
                // The card and bar figures come from data.summary rather than from counting
                // issues, so they need not match the rows listed in the tables.
                int total = data.summary.totalChecks;
                int pass = data.summary.pass;
                int warn = data.summary.warn;
                int fail = data.summary.fail;

                // Three equal cards with two 8-point gaps fill the usable width: (491.28 - 16) / 3
                // is about 158.43 points each. Only the total, FAIL and WARN counts get cards; the
                // PASS count appears only in the distribution bar.
                float cardW = (PAGE_W - 2 * M - 16f) / 3f;
                float cardH = 62f;
                // drawCard takes the box's bottom y, so the cards hang down from the cursor by
                // cardH.
                float cardY = y - cardH;

                drawCard(cs, fontR, fontB, M, cardY, cardW, cardH, "총 검사 항목", String.valueOf(total), "체크리스트 기준", C_TITLE);
                drawCard(cs, fontR, fontB, M + cardW + 8f, cardY, cardW, cardH, "필수 수정(FAIL)", String.valueOf(fail), "검증 통과 전 조치 필요", C_FAIL);
                drawCard(cs, fontR, fontB, M + (cardW + 8f) * 2, cardY, cardW, cardH, "권장 수정(WARN)", String.valueOf(warn), "품질 향상을 위한 권고", C_WARN);

                // 28 points separate the bottom of the cards from the distribution heading.
                y = cardY - 28f;

                // 분포 바
                y = text(cs, fontB, 13, M, y, C_TITLE, "결과 분포");
                y -= 10f;

                float barW = PAGE_W - 2 * M;
                // The bars are 10 points tall and drawn upward from the cursor. The helper returns
                // a y below their labels.
                y = drawDistributionBars(cs, fontR, M, y, barW, 10f, pass, warn, fail);

                y -= 18f;

                // 핵심 결론
                y = text(cs, fontB, 12, M, y, C_TITLE, "핵심 결론");
                y -= 4f;

                // The pass rate is formatted with one decimal place, so 87.46 prints as 87.5%.
                y = bulletWrap(cs, fontR, 11, M, y, "통과율: " + String.format("%.1f%%", data.summary.passRate()), PAGE_W - 2 * M);

                // Prints at most three FAIL or WARN lines in sort order, so FAIL issues come
                // first. When there are none, a single placeholder line is printed.
                List<String> topFindings = buildTopFindings(sorted, 3);
                for (String f : topFindings) {
                    y = bulletWrap(cs, fontR, 11, M, y, f, PAGE_W - 2 * M);
                }

                // 상세 페이지로 넘기지 않고, Page1 내부에 FAIL TOP5 미니 테이블(공간이 있으면)
                float boxY = 110f;
                float boxTop = boxY + 92f;
                float minBottomY = boxTop + 14f;
                y = drawFailTopMiniTable(cs, fontR, fontB, M, y, PAGE_W - 2 * M, topFail5, minBottomY);

                // 권장 조치 box
                drawBox(cs, M, boxY, PAGE_W - 2 * M, 92f, new Color(0xF1, 0xF5, 0xF9), new Color(0xCB, 0xD5, 0xE1));
                // Box text starts 26 points below the box top. The title at 176 leaves the cursor
                // at 158, minus 10 gives 148, and the two or three bullets land at 148, 133.5 and
                // 119, all above the box bottom at 110.
                float by = boxY + 66f;
                by = text(cs, fontB, 12, M + 12f, by, C_TEXT, "권장 조치");
                by -= 10f;

                // The first bullet depends on whether the summary FAIL count is non-zero. The WARN
                // bullet appears only for a positive WARN count, so the box holds two or three
                // bullets.
                if (fail > 0) by = bullet(cs, fontR, 11, M + 16f, by, "FAIL 항목을 우선 수정 후 재검사하세요.");
                else by = bullet(cs, fontR, 11, M + 16f, by, "FAIL 항목이 없습니다. 출고 전 최종 점검을 권장합니다.");

                if (warn > 0) by = bullet(cs, fontR, 11, M + 16f, by, "WARN 항목은 품질 개선을 위해 출고 전 반영을 권장합니다.");
                by = bullet(cs, fontR, 11, M + 16f, by, "본 리포트를 제출/검수 증빙 자료로 첨부할 수 있습니다.");

                // The footer is drawn last, at fixed positions below the content area.
                footer(cs, fontR, pageNo, generatedAt, projectName, presetName);
            }

            // =========================
            // Page 2~N: 상세 (항목별 테이블, 자동 페이지)
            // - 무료: Top N 표
            // - 유료: 페이지 넘김 + 행 wrap
            // =========================
            float tableW = PAGE_W - 2 * M;
            // Builds the column widths for the full detail table; the guide column takes whatever
            // width the six fixed columns leave.
            float[] cols = buildDetailCols(tableW);

            // The detail page total is estimated before any drawing so each detail header can show
            // n/total. It is computed for both report types but printed only in the full branch.
            int detailTotalPages = estimateDetailPages(fontR, fontB, issuesForPdf, cols, M, tableW);
            int detailIndex = 1;

            // The free report adds exactly one detail page with two fixed tables and never
            // paginates.
            if (isFree) {
                PDPage p2 = new PDPage(PDRectangle.A4);
                doc.addPage(p2);
                pageNo++;

                // The FAIL and WARN lists are each capped at limitEffective, which is 10 here, and
                // come from the full sorted list rather than from issuesForPdf.
                List<WcagIssue> topFail = sorted.stream()
                        .filter(i -> i.status == WcagIssue.Status.FAIL)
                        .limit(limitEffective)
                        .collect(Collectors.toList());

                List<WcagIssue> topWarn = sorted.stream()
                        .filter(i -> i.status == WcagIssue.Status.WARN)
                        .limit(limitEffective)
                        .collect(Collectors.toList());

                try (PDPageContentStream cs = new PDPageContentStream(doc, p2)) {
                    drawWatermark(doc, cs, watermark);

                    header(cs, fontR, pageNo, "요약 상세 (무료)");

                    float y = PAGE_H - M - 30f;

                    y = text(cs, fontB, 16, M, y, C_TITLE, "상위 이슈 요약 (무료 버전)");
                    y -= 6f;

                    y = paragraph(cs, fontR, 11, M, y, C_TEXT,
                            "무료 리포트는 FAIL/WARN 상위 항목만 제공합니다. 전체 상세 항목 및 부록은 유료 리포트에서 확인할 수 있습니다.");

                    y -= 14f;

                    float tableX = M;

                    y = text(cs, fontB, 12, M, y, C_FAIL, "FAIL Top " + limitEffective);
                    y -= 10f;
                    // drawFreeSimpleTable stops at the first row that would cross y 202. When the
                    // FAIL table is long, the WARN table below it can be left with fewer rows.
                    y = drawFreeSimpleTable(cs, fontR, fontB, tableX, y, tableW, topFail, limitEffective);

                    y -= 18f;

                    y = text(cs, fontB, 12, M, y, C_WARN, "WARN Top " + limitEffective);
                    y -= 10f;
                    y = drawFreeSimpleTable(cs, fontR, fontB, tableX, y, tableW, topWarn, limitEffective);

                    // The upsell box is pinned at y 110 and is 78 points tall, so its top is at
                    // 188. The free tables' bottom limit of 202 keeps rows 14 points above it.
                    float boxY = 110f;
                    drawBox(cs, M, boxY, PAGE_W - 2 * M, 78f, new Color(0xF8, 0xFA, 0xFC), new Color(0xCB, 0xD5, 0xE1));
                    float by = boxY + 56f;
                    by = text(cs, fontB, 11.5f, M + 12f, by, C_TITLE, "유료(전체) 리포트 제공 범위");
                    by -= 10f;
                    by = bullet(cs, fontR, 10.5f, M + 16f, by, "전체 FAIL/WARN/PASS 상세 결과(자동 페이징 포함)");
                    by = bullet(cs, fontR, 10.5f, M + 16f, by, "부록(체크리스트/제출용 문구/규칙 해설) 포함");
                    by = bullet(cs, fontR, 10.5f, M + 16f, by, "추적/비교 리포트(옵션) 제공");

                    footer(cs, fontR, pageNo, generatedAt, projectName, presetName);
                }

            } else {
                // 유료: 상세 페이지 자동 생성
                PDPage p2 = new PDPage(PDRectangle.A4);
                doc.addPage(p2);
                pageNo++;

                // The stream is held in a plain variable rather than try-with-resources because a
                // page break closes it and assigns a new one. The finally block closes whichever
                // stream is current when the loop ends or an exception escapes.
                PDPageContentStream cs = new PDPageContentStream(doc, p2);
                try {
                    drawWatermark(doc, cs, watermark);

                    // detailIndex starts at 1 and grows with each break; detailTotalPages comes
                    // from estimateDetailPages.
                    header(cs, fontR, pageNo, "상세 " + detailIndex + "/" + detailTotalPages);

                    float y = PAGE_H - M - 30f;
                    y = text(cs, fontB, 18, M, y, C_TITLE, "WCAG 항목별 점검 결과");
                    y -= 6f;

                    String desc = "아래 표는 FAIL/WARN 중심으로 요약한 결과입니다.";
                    // The note is appended only when dropping PASS or applying the row cap removed
                    // some issues.
                    if (issuesForPdf.size() < data.issues.size()) {
                        desc += " (리포트 가독성을 위해 일부 항목만 표시됨)";
                    }
                    y = paragraph(cs, fontR, 11, M, y, C_TEXT, desc);

                    y -= 14f;

                    float tableX = M;
                    float tableY = y;
                    // estimateDetailPages assumes the same 22-point header height, so changing one
                    // without the other shifts the printed page total.
                    float rowHeaderH = 22f;

                    drawTableHeader(cs, fontR, tableX, tableY, tableW, rowHeaderH, cols,
                            new String[]{"상태", "영역", "기준", "요약", "파일", "대상", "수정 가이드"});
                    y = tableY - rowHeaderH;

                    for (WcagIssue it : issuesForPdf) {
                        // Cells follow the DETAIL_COLS order, and the file cell keeps only the
                        // last path segment.
                        String[] row = new String[]{
                                it.status.name(),
                                safe(it.category),
                                safe(it.wcagCode),
                                safe(it.summary),
                                fileNameOnly(it.file),
                                safe(it.target),
                                safe(it.guide)
                        };

                        // The height is measured with the same wrap limits and 9.2 font size that
                        // drawTableRowWrap uses, so the break test matches the space the row will
                        // actually take.
                        float neededH = estimateRowHeightForWrap(fontR, 9.2f, cols, row);

                        // 공간 부족 시 새 페이지
                        float bottomLimit = M + 68f;
                        // Example: with the cursor at 150 and a 51.5-point row, 150 - 51.5 = 98.5
                        // is below 120, so the row moves to a new page.
                        if (y - neededH < bottomLimit) {
                            // The order matters. The footer goes onto the old page before its
                            // stream is closed, and the new stream must exist before anything is
                            // drawn on the new page.
                            footer(cs, fontR, pageNo, generatedAt, projectName, presetName);

                            cs.close();
                            PDPage newPage = new PDPage(PDRectangle.A4);
                            doc.addPage(newPage);
                            pageNo++;

                            // 새로 연다
                            cs = new PDPageContentStream(doc, newPage);
                            // detailIndex advances only here, so each continuation header shows
                            // its position against the estimated total.
                            detailIndex++;
                            drawWatermark(doc, cs, watermark);

                            header(cs, fontR, pageNo, "상세 " + detailIndex + "/" + detailTotalPages);

                            // Continuation pages use a 16-point title and no description, so their
                            // table header starts at about 727.89.
                            float yy = PAGE_H - M - 30f;
                            yy = text(cs, fontB, 16, M, yy, C_TITLE, "WCAG 항목별 점검 결과 (계속)");
                            yy -= 10f;

                            tableX = M;
                            tableY = yy;

                            drawTableHeader(cs, fontR, tableX, tableY, tableW, rowHeaderH, cols,
                                    new String[]{"상태", "영역", "기준", "요약", "파일", "대상", "수정 가이드"});

                            y = tableY - rowHeaderH;
                        }

                        // statusColor colors only the status cell text; the FAIL row background is
                        // decided separately inside drawTableRowWrap.
                        Color stColor = statusColor(it.status);
                        y = drawTableRowWrap(cs, fontR, tableX, y, tableW, cols, row, stColor);
                    }

                    // 마지막 페이지에서 마무리 footer
                    float y2 = y - 28f;
                    y2 = text(cs, fontB, 12, M, y2, C_TITLE, "권장 기준 해석");
                    y2 -= 8f;
                    y2 = bullet(cs, fontR, 11, M, y2, "FAIL: 접근성 필수 요건(수정 후 재검사 필요)");
                    y2 = bullet(cs, fontR, 11, M, y2, "WARN: 품질 개선 권장(검증/유통사 정책에 따라 영향 가능)");
                    y2 = bullet(cs, fontR, 11, M, y2, "PASS: 점검 범위에서 이상 없음");

                    footer(cs, fontR, pageNo, generatedAt, projectName, presetName);
                } finally {
                    // 페이지 전환 후 열려 있는 마지막 content stream 닫기
                    if (cs != null) {
                        // Close errors are swallowed here, so a failure while closing cannot
                        // replace an exception already thrown from the try block.
                        try {
                            cs.close();
                        } catch (Exception e) {
                        }
                        cs = null;
                    }
                }
            }

            // =========================
            // Appendix (유료만)
            // =========================
            if (!isFree) {
                // The appendix is added only for the full report and is always a single page of
                // fixed text.
                PDPage p3 = new PDPage(PDRectangle.A4);
                doc.addPage(p3);
                pageNo++;

                try (PDPageContentStream cs = new PDPageContentStream(doc, p3)) {
                    drawWatermark(doc, cs, watermark);

                    header(cs, fontR, pageNo, "부록");

                    float y = PAGE_H - M - 30f;
                    y = text(cs, fontB, 18, M, y, C_TITLE, "부록 · 검사 방법 및 체크리스트");
                    y -= 6f;

                    y = paragraph(cs, fontR, 11, M, y, C_TEXT,
                            "본 리포트는 W3C WCAG 2.2 (Level AA) 성공 기준과 EPUB 3 접근성 권고안을 기준으로 자동 점검한 결과입니다.");

                    y = paragraph(cs, fontR, 11, M, y, C_TEXT,
                            "실제 서비스에서는 프리셋(진흥원/유통사) 및 규칙 확장이 가능합니다.");

                    y -= 14f;
                    y = text(cs, fontB, 12, M, y, C_TITLE, "대표 체크 항목");
                    y -= 8f;

                    y = bullet(cs, fontR, 11, M, y, "이미지 대체 텍스트(alt), figure 캡션(figcaption)");
                    y = bullet(cs, fontR, 11, M, y, "문서 언어(lang), 헤딩 구조, nav/landmarks");
                    y = bullet(cs, fontR, 11, M, y, "스크립트 사용 시 OPF properties='scripted' 연동");
                    y = bullet(cs, fontR, 11, M, y, "Manifest media-type(예: image/jpg → image/jpeg)");

                    y -= 10f;
                    y = paragraph(cs, fontR, 11, M, y, C_TEXT,
                            "본 전자책은 GomsBook Editor를 이용하여 제작되었으며, EPUB 3.0 및 WCAG 2.2 AA 기준에 따른 접근성 점검을 완료하였습니다. ");
                    // The returned y is discarded because only the footer, at fixed coordinates,
                    // follows.
                    paragraph(cs, fontR, 11, M, y, C_TEXT,
                            "본 리포트는 자동 점검 결과를 요약한 자료로, 제출/검수 증빙 자료로 활용할 수 있습니다.");

                    footer(cs, fontR, pageNo, generatedAt, projectName, presetName);
                }
            }

            // ✅ doc.save()는 폰트 InputStream이 닫히기 전에 수행해야 안전
            doc.save(outPdf);
        }
    }

    // =========================
    // Sort / Trim
    // =========================
    private static List<WcagIssue> sortIssuesForReport(List<WcagIssue> issues) {
        // Sorts a copy by status rank, then category, then file path, comparing null strings as
        // empty. A null list gives an empty list. Example: FAIL in "image", FAIL in "nav" and WARN
        // in "a" sort in that order.
        if (issues == null) return Collections.emptyList();
        return issues.stream()
                .sorted(Comparator
                        .comparingInt((WcagIssue i) -> statusRank(i.status))
                        .thenComparing(i -> safe(i.category))
                        .thenComparing(i -> safe(i.file))
                )
                .collect(Collectors.toList());
    }

    /**
     * Ranks FAIL 0, WARN 1 and PASS 2, and gives null or any other status 9, so ascending order
     * puts FAIL first and unknown statuses last.
     */
    private static int statusRank(WcagIssue.Status s) {
        if (s == null) return 9;
        switch (s) {
            case PASS: return 2;
            case WARN: return 1;
            case FAIL: return 0;
            default:   return 9;
        }
    }

    /**
     * Keeps FAIL and WARN, plus every other issue when includePass is true, then cuts to the first
     * max entries; a max of zero or less means no cap. Because the input is sorted, the cut drops
     * PASS before WARN and WARN before FAIL. Example: 70 FAIL/WARN issues with max 60 keep the
     * first 60.
     */
    private static List<WcagIssue> trimForPdf(List<WcagIssue> sorted, boolean includePass, int max) {
        if (sorted == null) return Collections.emptyList();
        List<WcagIssue> filtered = sorted.stream()
                .filter(i -> includePass || (i.status == WcagIssue.Status.FAIL || i.status == WcagIssue.Status.WARN))
                .collect(Collectors.toList());
        if (max > 0 && filtered.size() > max) return filtered.subList(0, max);
        return filtered;
    }

    /**
     * Builds up to n lines of the form "STATUS: summary (file)" from FAIL and WARN issues only.
     * The size check runs after each issue, so the loop stops once n lines are collected. With no
     * FAIL or WARN issues, the list holds one "no major issues" line instead of being empty.
     */
    private static List<String> buildTopFindings(List<WcagIssue> sorted, int n) {
        List<String> findings = new ArrayList<>();
        for (WcagIssue i : sorted) {
            if (i.status == WcagIssue.Status.FAIL || i.status == WcagIssue.Status.WARN) {
                findings.add(i.status.name() + ": " + safe(i.summary) + " (" + safe(i.file) + ")");
            }
            if (findings.size() >= n) break;
        }
        if (findings.isEmpty()) findings.add("주요 이슈가 발견되지 않았습니다.");
        return findings;
    }

    // =========================
    // Drawing helpers
    // =========================

    private static void header(PDPageContentStream cs, PDFont font, int page, String sectionLabel) throws IOException {
        // 상단 라인
        cs.setStrokingColor(C_LINE);
        // Draws a thin rule 50 points below the top edge and the label 40 points below the top,
        // above the rule. The label is cut with "..." to the usable width minus 80.
        cs.setLineWidth(0.7f);
        cs.moveTo(M, PAGE_H - (M - 2));
        cs.lineTo(PAGE_W - M, PAGE_H - (M - 2));
        cs.stroke();

        String left = "GomsBook Editor · WCAG 접근성 요약 리포트";
        // A null or blank section label leaves the base label without a separator.
        if (sectionLabel != null && !sectionLabel.isBlank()) left += " · " + sectionLabel;

        beginText(cs, font, 9, M, PAGE_H - (M - 12), C_MUTED);
        cs.showText(truncate(font, 9, left, (PAGE_W - 2 * M) - 80));
        cs.endText();
    }

    /**
     * Draws the bottom rule at y 60. At y 45 it writes the timestamp plus any non-blank project
     * and preset names, cut to the usable width minus 40. The page number is right-aligned to the
     * right margin by subtracting its measured width.
     */
    private static void footer(PDPageContentStream cs, PDFont font, int page, String generatedAt, String projectName, String presetName) throws IOException {
        // 하단 라인
        cs.setStrokingColor(C_LINE);
        cs.setLineWidth(0.7f);
        cs.moveTo(M, 60);
        cs.lineTo(PAGE_W - M, 60);
        cs.stroke();

        String left = "Generated: " + safe(generatedAt);
        if (!safe(projectName).isBlank()) left += "   |   Project: " + safe(projectName);
        if (!safe(presetName).isBlank()) left += "   |   Preset: " + safe(presetName);

        beginText(cs, font, 8.8f, M, 45, C_MUTED);
        cs.showText(truncate(font, 8.8f, left, (PAGE_W - 2 * M) - 40));
        cs.endText();

        String p = String.valueOf(page);
        float pw = stringWidth(font, 9f, p);
        beginText(cs, font, 9f, PAGE_W - M - pw, 45, C_MUTED);
        cs.showText(p);
        cs.endText();
    }

    /**
     * Shows s on one unwrapped line and returns y lowered by size + 6; for example, a 12-point
     * line at 400 returns 382. Null prints as an empty string.
     */
    private static float text(PDPageContentStream cs, PDFont font, float size, float x, float y, Color c, String s) throws IOException {
        beginText(cs, font, size, x, y, c);
        cs.showText(safe(s));
        cs.endText();
        return y - (size + 6f);
    }

    /**
     * Wraps to the full usable width whatever x is, draws each line LH lower, and returns the y
     * under the last line. Blank text still uses one line of height because wrap returns a single
     * empty line.
     */
    private static float paragraph(PDPageContentStream cs, PDFont font, float size, float x, float y, Color c, String s) throws IOException {
        float maxW = PAGE_W - 2 * M;
        List<String> lines = wrap(font, size, safe(s), maxW);
        for (String line : lines) {
            beginText(cs, font, size, x, y, c);
            cs.showText(line);
            cs.endText();
            y -= LH;
        }
        return y;
    }

    /**
     * Prefixes a bullet and draws a single line, returning y - LH. Unlike bulletWrap, long text is
     * neither wrapped nor cut.
     */
    private static float bullet(PDPageContentStream cs, PDFont font, float size, float x, float y, String s) throws IOException {
        beginText(cs, font, size, x, y, C_TEXT);
        cs.showText("• " + safe(s));
        cs.endText();
        return y - LH;
    }

    /**
     * Opens a text object and sets its font, fill color and position. Every caller must follow
     * with showText and endText, because PDFBox refuses a nested beginText.
     */
    private static void beginText(PDPageContentStream cs, PDFont font, float size, float x, float y, Color c) throws IOException {
        cs.beginText();
        cs.setFont(font, size);
        cs.setNonStrokingColor(c);
        cs.newLineAtOffset(x, y);
    }

    /**
     * Fills and then strokes the same rectangle, so the 1-point border lies over the fill edge;
     * (x, y) is the bottom-left corner.
     */
    private static void drawBox(PDPageContentStream cs, float x, float y, float w, float h, Color fill, Color stroke) throws IOException {
        cs.setNonStrokingColor(fill);
        cs.addRect(x, y, w, h);
        cs.fill();

        cs.setStrokingColor(stroke);
        cs.setLineWidth(1f);
        cs.addRect(x, y, w, h);
        cs.stroke();
    }

    /**
     * Draws a fixed 92-point card and lists up to six map entries, two per row, in the map's
     * iteration order. Even indices go left and odd ones right, and the cursor drops 18 points
     * after each right-hand entry, so six entries take three rows. Values start 52 points after
     * the key and are cut to colW - 70, about 175.6 points. A null map gives an empty card.
     */
    private static float drawMetaTable(PDPageContentStream cs, PDFont fr, PDFont fb, float x, float yTop, float w, Map<String, String> meta) throws IOException {
        if (meta == null) meta = Collections.emptyMap();

        float h = 92f;
        float y = yTop - h;

        drawBox(cs, x, y, w, h, C_CARD, C_LINE);

        float colW = w / 2f;
        float leftX = x + 12f;
        float rightX = x + colW + 12f;
        float yy = yTop - 18f;

        int idx = 0;
        for (Map.Entry<String, String> e : meta.entrySet()) {
            boolean left = (idx % 2 == 0);
            float tx = left ? leftX : rightX;

            beginText(cs, fb, 9.5f, tx, yy, C_MUTED);
            cs.showText(safe(e.getKey()));
            cs.endText();

            beginText(cs, fr, 10.5f, tx + 52f, yy, C_TEXT);
            cs.showText(truncate(fr, 10.5f, safe(e.getValue()), colW - 70f));
            cs.endText();

            if (!left) yy -= 18f;
            idx++;
            if (idx >= 6) break;
        }
        return y;
    }

    /**
     * (x, y) is the bottom-left corner. The title sits 18 points under the top, the large value 36
     * under the top in valueColor, and the subtitle 12 above the bottom.
     */
    private static void drawCard(PDPageContentStream cs, PDFont fr, PDFont fb,
                                 float x, float y, float w, float h,
                                 String title, String value, String sub, Color valueColor) throws IOException {
        drawBox(cs, x, y, w, h, C_CARD, C_LINE);

        beginText(cs, fr, 9.5f, x + 12f, y + h - 18f, C_MUTED);
        cs.showText(safe(title));
        cs.endText();

        beginText(cs, fb, 18f, x + 12f, y + h - 36f, valueColor);
        cs.showText(safe(value));
        cs.endText();

        beginText(cs, fr, 9.5f, x + 12f, y + 12f, C_MUTED);
        cs.showText(safe(sub));
        cs.endText();
    }

    /**
     * Splits barW in proportion to the three counts, laid out left to right as PASS, WARN, FAIL.
     * The total is floored at 1, so all-zero counts draw zero-width bars instead of dividing by
     * zero. Example: with barW 491.28 and counts 6, 3, 1, the segments are about 294.77, 147.38
     * and 49.13 points.
     */
    private static float drawDistributionBars(PDPageContentStream cs, PDFont font, float x, float y, float barW, float barH, int pass, int warn, int fail) throws IOException {
        int total = Math.max(1, pass + warn + fail);
        float pW = barW * pass / total;
        float wW = barW * warn / total;
        float fW = barW * fail / total;

        cs.setNonStrokingColor(C_PASS);
        cs.addRect(x, y, pW, barH);
        cs.fill();

        cs.setNonStrokingColor(C_WARN);
        cs.addRect(x + pW, y, wW, barH);
        cs.fill();

        cs.setNonStrokingColor(C_FAIL);
        cs.addRect(x + pW + wW, y, fW, barH);
        cs.fill();

        y -= 16f;

        // ✅ 라벨을 3등분 중앙에 배치(폭 기반)
        String tPass = "PASS " + pass;
        String tWarn = "WARN " + warn;
        String tFail = "FAIL " + fail;

        float fs = 10.5f;
        float wPass = stringWidth(font, fs, tPass);
        float wWarn = stringWidth(font, fs, tWarn);
        float wFail = stringWidth(font, fs, tFail);

        // Labels are centered at 1/6, 3/6 and 5/6 of the bar whatever the segment sizes are; each
        // is shifted left by half its measured width.
        float cPass = x + barW * 1f / 6f;
        float cWarn = x + barW * 3f / 6f;
        float cFail = x + barW * 5f / 6f;

        beginText(cs, font, fs, cPass - wPass / 2f, y, C_PASS);
        cs.showText(tPass);
        cs.endText();

        beginText(cs, font, fs, cWarn - wWarn / 2f, y, C_WARN);
        cs.showText(tWarn);
        cs.endText();

        beginText(cs, font, fs, cFail - wFail / 2f, y, C_FAIL);
        cs.showText(tFail);
        cs.endText();

        // Returns 26 points below the bar's bottom: 16 for the label baseline plus 10.
        return y - 10f;
    }

    /**
     * Fills a dark band of height h below yTop and writes the titles in white, starting 8 points
     * in and advancing by each column width. Titles are not truncated, and cols must have at least
     * as many entries as titles.
     */
    private static void drawTableHeader(PDPageContentStream cs, PDFont font, float x, float yTop, float w, float h, float[] cols, String[] titles) throws IOException {
        cs.setNonStrokingColor(C_TITLE);
        cs.addRect(x, yTop - h, w, h);
        cs.fill();

        float xx = x + 8f;
        float yy = yTop - 15f;

        for (int i = 0; i < titles.length; i++) {
            beginText(cs, font, 10f, xx, yy, Color.WHITE);
            cs.showText(titles[i]);
            cs.endText();
            xx += cols[i];
        }

        cs.setStrokingColor(C_LINE);
        cs.setLineWidth(0.8f);
        cs.moveTo(x, yTop - h);
        cs.lineTo(x + w, yTop - h);
        cs.stroke();
    }

    /**
     * A fixed-height single-line row: a white fill, each value cut with "..." to its column width
     * minus 12, the status column in statusColor, then a thin border.
     */
    private static void drawTableRow(PDPageContentStream cs, PDFont font, float x, float yTop, float w, float h, float[] cols, String[] vals, Color statusColor) throws IOException {
        cs.setNonStrokingColor(Color.WHITE);
        cs.addRect(x, yTop - h, w, h);
        cs.fill();

        float xx = x + 8f;
        float yy = yTop - 15f;

        for (int i = 0; i < vals.length; i++) {
            Color c = (i == 0) ? statusColor : C_TEXT;
            String v = truncate(font, 9.2f, safe(vals[i]), cols[i] - 12f);
            beginText(cs, font, 9.2f, xx, yy, c);
            cs.showText(v);
            cs.endText();
            xx += cols[i];
        }

        cs.setStrokingColor(C_LINE);
        cs.setLineWidth(0.5f);
        cs.addRect(x, yTop - h, w, h);
        cs.stroke();
    }

    /**
     * ✅ 상세 표 row를 wrap으로 출력한다.
     * - 요약(col=3)은 full wrap
     * - 나머지 컬럼은 maxLines 제한 + ellipsize(…)
     * - FAIL row는 연한 red stripe
     */
    private static float drawTableRowWrap(PDPageContentStream cs, PDFont font, float x, float yTop, float tableW, float[] cols, String[] vals, Color statusColor) throws IOException {
        // The row height is the largest line count times LH plus 8, the same formula as
        // estimateRowHeightForWrap, and the two must stay in step or page breaks misjudge the
        // space. Text starts 14 points below the row top and 6 points inside each column.
        final float fontSize = 9.2f;
        final float textXPad = 6f;
        final float textYPad = 14f;

        // 컬럼별 wrap lines 계산 (요약 col=3만 제한 없음)
        List<String> codeLines   = wrapLimit(font, fontSize, safe(vals[2]), cols[2] - 2 * textXPad, 2); // 기준
        List<String> fileLines   = wrapLimit(font, fontSize, safe(vals[4]), cols[4] - 2 * textXPad, 2); // 파일
        List<String> targetLines = wrapLimit(font, fontSize, safe(vals[5]), cols[5] - 2 * textXPad, 2); // 대상
        List<String> guideLines  = wrapLimit(font, fontSize, safe(vals[6]), cols[6] - 2 * textXPad, 5); // 가이드

        List<String> summaryLines = wrap(font, fontSize, safe(vals[3]), cols[3] - 2 * textXPad); // 요약 전체

        // Each column counts as at least one line, so an all-empty row is 22.5 points tall.
        int maxLines = 1;
        maxLines = Math.max(maxLines, Math.max(1, codeLines.size()));
        maxLines = Math.max(maxLines, Math.max(1, fileLines.size()));
        maxLines = Math.max(maxLines, Math.max(1, targetLines.size()));
        maxLines = Math.max(maxLines, Math.max(1, guideLines.size()));
        maxLines = Math.max(maxLines, Math.max(1, summaryLines.size()));

        float rowH = maxLines * LH + 8f;

        // FAIL row 배경
        boolean isFail = "FAIL".equalsIgnoreCase(safe(vals[0]));
        cs.setNonStrokingColor(isFail ? C_FAIL_ROW : Color.WHITE);
        // The background is filled before any text so the text paints on top; the border is
        // stroked last for the same reason.
        cs.addRect(x, yTop - rowH, tableW, rowH);
        cs.fill();

        float xx = x + textXPad;
        float yyBase = yTop - textYPad;

        // Columns 0 and 1 are single lines cut to width. Columns 2 to 6 use the precomputed line
        // lists, so the drawn lines match the counted height.
        for (int col = 0; col < vals.length; col++) {
            Color c = (col == 0) ? statusColor : C_TEXT;

            if (col == 3) {
                float yy = yyBase;
                for (String line : summaryLines) {
                    beginText(cs, font, fontSize, xx, yy, c);
                    cs.showText(line);
                    cs.endText();
                    yy -= LH;
                }
            } else if (col == 2) {
                drawLines(cs, font, fontSize, xx, yyBase, c, codeLines);
            } else if (col == 4) {
                drawLines(cs, font, fontSize, xx, yyBase, c, fileLines);
            } else if (col == 5) {
                drawLines(cs, font, fontSize, xx, yyBase, c, targetLines);
            } else if (col == 6) {
                drawLines(cs, font, fontSize, xx, yyBase, c, guideLines);
            } else {
                String v = truncate(font, fontSize, safe(vals[col]), cols[col] - 2 * textXPad);
                beginText(cs, font, fontSize, xx, yyBase, c);
                cs.showText(v);
                cs.endText();
            }

            // xx advances by the full column width, which keeps each column's text 6 points inside
            // its own left edge.
            xx += cols[col];
        }

        // border
        cs.setStrokingColor(C_LINE);
        cs.setLineWidth(0.5f);
        cs.addRect(x, yTop - rowH, tableW, rowH);
        cs.stroke();

        // Returns the row's bottom, which becomes the next row's top.
        return yTop - rowH;
    }

    /**
     * Maps a status to the color of the status cell text; null or any unknown status gets the
     * muted gray.
     */
    private static Color statusColor(WcagIssue.Status s) {
        if (s == null) return C_MUTED;
        switch (s) {
            case PASS: return C_PASS;
            case WARN: return C_WARN;
            case FAIL: return C_FAIL;
            default:   return C_MUTED;
        }
    }

    // =========================
    // Text / Wrap helpers
    // =========================

    private static List<String> wrap(PDFont font, float size, String text, float maxW) throws IOException {
        // Greedy word wrap on single spaces within each newline-separated paragraph, after
        // dropping carriage returns. Blank input returns one empty line.
        if (text.isBlank()) return List.of("");

        List<String> out = new ArrayList<>();
        for (String para : text.replace("\r", "").split("\n")) {
            String[] words = para.split(" ");

            StringBuilder line = new StringBuilder();

            for (String w : words) {
                String test = (line.length() == 0) ? w : (line + " " + w);
                if (stringWidth(font, size, test) <= maxW) {
                    line.setLength(0);
                    line.append(test);
                } else {
                    // When a word does not fit after the current text, the current line is flushed
                    // and the word is laid down one code point at a time, breaking whenever the
                    // next code point would overflow. The leftover tail stays in line and later
                    // words may join it. Example: a 300-point word in a 200-point column yields a
                    // line of about 200 points, and about 100 points stay open for the next word.
                    if (line.length() > 0) out.add(line.toString());
                    line.setLength(0);
                    for (int i = 0; i < w.length(); ) {
                        // codePointAt and charCount keep surrogate pairs together, so characters
                        // outside the BMP are not split.
                        int cp = w.codePointAt(i);
                        String ch = new String(Character.toChars(cp));
                        if (line.length() > 0 && stringWidth(font, size, line + ch) > maxW) {
                            out.add(line.toString());
                            line.setLength(0);
                        }
                        line.append(ch);
                        i += Character.charCount(cp);
                    }
                }
            }

            // An empty paragraph, such as the gap in "a\n\nb", adds no line, so blank lines
            // collapse.
            if (line.length() > 0) out.add(line.toString());
        }
        if (out.isEmpty()) out.add("");
        return out;
    }

    /**
     * Returns s unchanged when it fits maxW. Otherwise it returns the longest prefix whose width
     * plus "..." fits, followed by "...", and blank input returns an empty string. Example: with
     * maxW 60 and "..." measuring 6, characters are kept while the prefix stays at or under 54.
     * Characters are taken as UTF-16 chars, and if "..." alone exceeds maxW the result is just
     * "...".
     */
    private static String truncate(PDFont font, float size, String s, float maxW) throws IOException {
        if (s.isBlank()) return "";
        if (stringWidth(font, size, s) <= maxW) return s;

        String ell = "...";
        float ellW = stringWidth(font, size, ell);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            String t = sb.toString() + s.charAt(i);
            if (stringWidth(font, size, t) + ellW > maxW) break;
            sb.append(s.charAt(i));
        }
        return sb + ell;
    }

    /**
     * PDFBox reports widths in thousandths of an em, so width = units / 1000 * size; 500 units at
     * 10 points is 5 points. This overload serves PDFont-typed callers, while calls with a
     * PDType0Font-typed argument resolve to the overload at the end of the class.
     */
    private static float stringWidth(PDFont font, float size, String s) throws IOException {
        return font.getStringWidth(s) / 1000f * size;
    }

    /**
     * Maps null to the empty string; most helpers pass text through it before measuring or showing
     * it.
     */
    private static String safe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Unlike bullet, wraps the bullet and text together to maxW. Continuation lines start at x
     * with no hanging indent, and y drops LH per line.
     */
    private static float bulletWrap(PDPageContentStream cs, PDFont font, float size, float x, float y, String s, float maxW) throws IOException {
        String text = "• " + safe(s);
        List<String> lines = wrap(font, size, text, maxW);
        for (String line : lines) {
            beginText(cs, font, size, x, y, C_TEXT);
            cs.showText(line);
            cs.endText();
            y -= LH;
        }
        return y;
    }

    // ---------------------------------------------------------------------
    // ✅ 추가 helper들 (wrap 표 / ellipsis / watermark)
    // ---------------------------------------------------------------------

    private static String fileNameOnly(String path) {
        // Turns backslashes into slashes and keeps the part after the last slash, so
        // "OEBPS\Text\ch01.xhtml" gives "ch01.xhtml". A path ending in a slash is returned whole
        // in normalized form, and null or blank gives an empty string.
        if (path == null || path.isBlank()) return "";
        String p = path.replace('\\', '/');
        int idx = p.lastIndexOf('/');
        if (idx >= 0 && idx < p.length() - 1) return p.substring(idx + 1);
        return p;
    }

    /**
     * Draws lines top-down from yBase, LH apart. A null or empty list still emits one empty text
     * object at yBase.
     */
    private static void drawLines(PDPageContentStream cs, PDFont font, float fontSize, float x, float yBase, Color c, List<String> lines) throws IOException {
        float yy = yBase;
        if (lines == null || lines.isEmpty()) {
            beginText(cs, font, fontSize, x, yy, c);
            cs.showText("");
            cs.endText();
            return;
        }
        for (String line : lines) {
            beginText(cs, font, fontSize, x, yy, c);
            cs.showText(line);
            cs.endText();
            yy -= LH;
        }
    }

    private static List<String> wrapLimit(PDFont font, float size, String text, float maxW, int maxLines) throws IOException {
        List<String> lines = wrap(font, size, text, maxW);
        if (maxLines <= 0) return lines;
        if (lines.size() <= maxLines) return lines;

        List<String> trimmed = new ArrayList<>(lines.subList(0, maxLines));
        String last = trimmed.get(maxLines - 1);
        trimmed.set(maxLines - 1, ellipsizeLine(font, size, last, maxW));
        return trimmed;
    }

    /**
     * Both branches return truncate to maxW: a line that fits maxW comes back unchanged, and only
     * a wider line is cut with "...". Blank input returns an empty string.
     */
    private static String ellipsizeLine(PDFont font, float size, String line, float maxW) throws IOException {
        String s = safe(line);
        if (s.isBlank()) return "";

        if (stringWidth(font, size, s) <= maxW) return truncate(font, size, s, maxW);

        // 끝에 '...' 붙여서 강제로 한 줄 길이 내로
        return truncate(font, size, s, maxW);
    }

    /**
     * ✅ 페이지 중앙에 반투명 워터마크 이미지 배치
     */
    private static void drawWatermark(PDDocument doc, PDPageContentStream cs, PDImageXObject watermark) throws IOException {
        // Scales the image uniformly to 55% of the page width and centers it on the page. Example:
        // a 1000 x 500 image gets a scale of about 0.327, a size of about 327.4 x 163.7 and an
        // origin of about (133.9, 339.1).
        if (watermark == null) return;

        // 페이지 폭의 55% 크기로 축소
        float pageW = PAGE_W;
        float pageH = PAGE_H;

        float imgW = watermark.getWidth();
        float imgH = watermark.getHeight();

        float targetW = pageW * 0.55f;  // ← 여기 비율 조절
        float scale = targetW / imgW;

        float drawW = imgW * scale;
        float drawH = imgH * scale;

        // 페이지 전체 중앙으로
        float x = (pageW - drawW) / 2f;
        float y = (pageH - drawH) / 2f;

        // --- 투명도 적용 ---
        PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
        // Images are painted with the non-stroking alpha, so 0.1 fades the picture. Saving and
        // restoring the graphics state limits this transparency to the image, so later text stays
        // opaque.
        gs.setNonStrokingAlphaConstant(0.1f);
        gs.setStrokingAlphaConstant(0.10f);

        cs.saveGraphicsState();
        cs.setGraphicsStateParameters(gs);
        cs.drawImage(watermark, x, y, drawW, drawH);
        cs.restoreGraphicsState();
    }

    private static float estimateRowHeightForWrap(
            PDFont font,
            float fontSize,
            float[] cols,
            String[] vals
    ) throws IOException {

        // Measures a detail row without drawing it. It uses the same column indices, widths minus
        // 12, line limits (2, 2, 2, 5, summary unlimited) and lines * LH + 8 formula as
        // drawTableRowWrap. Example: a summary wrapping to 3 lines with every other cell on 1 line
        // gives 3 * 14.5 + 8 = 51.5.
        final float textXPad = 6f;

        List<String> codeLines   = wrapLimit(font, fontSize, safe(vals[2]), cols[2] - 2 * textXPad, 2);
        List<String> fileLines   = wrapLimit(font, fontSize, safe(vals[4]), cols[4] - 2 * textXPad, 2);
        List<String> targetLines = wrapLimit(font, fontSize, safe(vals[5]), cols[5] - 2 * textXPad, 2);
        List<String> guideLines  = wrapLimit(font, fontSize, safe(vals[6]), cols[6] - 2 * textXPad, 5);
        List<String> summaryLines = wrap(font, fontSize, safe(vals[3]), cols[3] - 2 * textXPad);

        int maxLines = 1;
        maxLines = Math.max(maxLines, Math.max(1, codeLines.size()));
        maxLines = Math.max(maxLines, Math.max(1, fileLines.size()));
        maxLines = Math.max(maxLines, Math.max(1, targetLines.size()));
        maxLines = Math.max(maxLines, Math.max(1, guideLines.size()));
        maxLines = Math.max(maxLines, Math.max(1, summaryLines.size()));

        return maxLines * LH + 8f;
    }

    /**
     * Draws a compact FAIL table of one-line rows between yTop and minBottomY. When the list is
     * empty or not even one row fits, it draws nothing and returns yTop unchanged.
     */
    private static float drawFailTopMiniTable(PDPageContentStream cs,
                                              PDFont fr, PDFont fb,
                                              float x, float yTop, float w,
                                              List<WcagIssue> topFail,
                                              float minBottomY) throws IOException {
        // topFail 비면 스킵
        if (topFail == null || topFail.isEmpty()) return yTop;

        final float titleH = 18f;
        final float headerH = 18f;
        final float rowH = 18f;     // 미니 테이블은 한 줄 기준(공간 아끼기)
        final float padX = 8f;

        // 공간이 부족하면 스킵
        // title + header + spacer에 row 한 줄은 들어가야 의미 있음
        float available = yTop - minBottomY;
        // The fixed space is 18 for the title, 18 for the header and 8 for the spacer, 44 in all,
        // and one 18-point row is the minimum, so at least 62 points must be available.
        float fixed = titleH + headerH + 8f; // title+header+spacer
        if (available < fixed + rowH) {
            // 그릴 공간이 부족하면 그냥 안 그림
            return yTop;
        }

        // 그릴 row 개수 결정 (공간에 맞춰)
        int maxRowsFit = (int) Math.floor((available - fixed) / rowH);
        int rows = Math.min(5, Math.min(topFail.size(), Math.max(1, maxRowsFit)));

        float tableH = fixed + rows * rowH;

        // title
        float y = yTop;
        // The title shows the number of rows drawn, which can be smaller than the list.
        y = text(cs, fb, 12f, x, y, C_TITLE, "FAIL Top " + rows);
        y -= 4f;

        // box
        float boxY = yTop - tableH;
        // The card starts below the 18-point title strip and spans tableH - titleH down to boxY.
        drawBox(cs, x, boxY, w, tableH - titleH, C_CARD, C_LINE);

        // header 배경
        cs.setNonStrokingColor(new Color(241, 245, 249));
        cs.addRect(x, y - headerH, w, headerH);
        cs.fill();

        // header
        // 컬럼: No | 요약 | 파일
        float cNo = 30f;
        float cFile = 140f;
        float cSum = w - cNo - cFile;

        float tx = x + padX;
        float ty = y - 12f;

        beginText(cs, fb, 9.5f, tx, ty, C_TEXT);
        cs.showText("No");
        cs.endText();

        beginText(cs, fb, 9.5f, tx + cNo, ty, C_TEXT);
        cs.showText("요약");
        cs.endText();

        beginText(cs, fb, 9.5f, tx + cNo + cSum, ty, C_TEXT);
        cs.showText("파일");
        cs.endText();

        // rows
        y -= headerH;
        for (int i = 0; i < rows; i++) {
            WcagIssue it = topFail.get(i);
            float rowTop = y;

            // 라인
            cs.setStrokingColor(C_LINE);
            cs.setLineWidth(0.5f);
            cs.addRect(x, rowTop - rowH, w, rowH);
            cs.stroke();

            float ry = rowTop - 12f;

            beginText(cs, fr, 9.2f, tx, ry, C_FAIL);
            cs.showText(String.valueOf(i + 1));
            cs.endText();

            String summary = truncate(fr, 9.2f, safe(it.summary), cSum - 14f);
            beginText(cs, fr, 9.2f, tx + cNo, ry, C_TEXT);
            cs.showText(summary);
            cs.endText();

            String file = truncate(fr, 9.2f, fileNameOnly(it.file), cFile - 14f);
            beginText(cs, fr, 9.2f, tx + cNo + cSum, ry, C_MUTED);
            cs.showText(file);
            cs.endText();

            y -= rowH;
        }

        // 반환: 박스 아래 여백
        return boxY - 10f;
    }

    /**
     * Returns the trimmed value of the first key whose value is non-blank, trying keys in argument
     * order and skipping null keys. A null or empty map, or a null key array, gives the empty
     * string. Example: with "Project" blank and "project" set to " Demo ", the result is "Demo".
     */
    private static String pickMeta(Map<String, String> meta, String... keys) {
        if (meta == null || meta.isEmpty() || keys == null) return "";
        for (String k : keys) {
            if (k == null) continue;
            String v = meta.get(k);
            if (v != null && !v.isBlank()) return v.trim();
        }
        return "";
    }

    /**
     * Simulates the full report's detail paging to get the total shown in each detail header. It
     * steps a cursor down by each row's estimated height and counts a new page whenever a row
     * would end below 120, the same limit the drawing loop uses. An empty list counts as one page.
     */
    private static int estimateDetailPages(
            PDFont fontR,
            PDFont fontB,
            List<WcagIssue> issuesForPdf,
            float[] cols,
            float tableX,
            float tableW
    ) throws IOException {

        if (issuesForPdf == null || issuesForPdf.isEmpty()) return 1;
        // 페이지 시작 y (본문 시작점)
        float headerYStart = PAGE_H - M - 30f;
        float y = headerYStart;

        // 페이지 타이틀들
        y -= 30f;
        y -= 57f;
        // 테이블 헤더
        float rowHeaderH = 22f;
        y -= rowHeaderH;

        int pages = 1;

        for (WcagIssue it : issuesForPdf) {
            String[] row = new String[]{
                    it.status.name(),
                    safe(it.category),
                    safe(it.wcagCode),
                    safe(it.summary),
                    fileNameOnly(it.file),
                    safe(it.target),
                    safe(it.guide)
            };

            float needH = estimateRowHeightForWrap(fontR, 9.2f, cols, row);

            float bottomLimit = M + 68f;
            if (y - needH < bottomLimit) {
                pages++;
                y = headerYStart;

                // 새 페이지도 헤더/테이블 헤더를 다시 그리므로 y를 그만큼 차감
                y -= 32f;          // (계속) 타이틀 + 간격
                y -= rowHeaderH;   // table header
            }

            y -= needH;
        }

        return Math.max(1, pages);
    }

    /**
     * Sets the flex column to tableW minus the sum of all other columns, working on a clone so
     * DETAIL_COLS keeps its 0 placeholder. Example: 491.28 - 390 = 101.28 for the guide column.
     */
    private static float[] buildDetailCols(float tableW) {
        // 고정 폭 컬럼 합을 빼고, flex 컬럼(수정 가이드)이 남는 폭을 채운다.
        float fixed = 0f;
        for (int i = 0; i < DETAIL_COLS.length - 1; i++) {
            fixed += DETAIL_COLS[i];
        }

        float[] cols = DETAIL_COLS.clone();
        // 마지막 flex (수정 가이드) = tableW - fixed
        cols[cols.length - 1] = tableW - fixed;

        return cols;
    }

    /**
     * 무료 리포트: 상세 표를 "단순 표"로 출력
     * - 자동 페이징 X
     * - limit개까지만 출력
     * - 셀은 wrap 출력
     */
    private static float drawFreeSimpleTable(
            PDPageContentStream cs,
            PDType0Font fontR,
            PDType0Font fontB,
            float x,
            float y,
            float w,
            List<WcagIssue> rows,
            int limit
    ) throws IOException {

        // With no rows, a single "no items" line replaces the whole table, header included.
        if (rows == null || rows.isEmpty()) {
            y = paragraph(cs, fontR, 10.5f, x, y, C_TEXT, "해당 항목이 없습니다.");
            return y - 6f;
        }

        // 무료용 축약 컬럼: [상태, 기준, 요약, 파일] 4열
        float[] cols = {48f, 70f, w - 48f - 70f - 120f, 120f};
        float headerH = 22f;

        drawTableHeaderFree(cs, fontR, x, y, w, headerH, cols, new String[]{"상태", "기준", "요약", "파일"});
        y -= headerH;

        // 202 is the top of the upsell box (110 + 78) plus a 14-point gap.
        float yBottomLimit = 110f + 78f + 14f; // 하단 여유(안내 박스/푸터/안전영역 확보)
        // limit caps the rows even when the caller passes a longer list.
        int max = Math.min(rows.size(), limit);

        for (int i = 0; i < max; i++) {
            WcagIssue it = rows.get(i);

            String[] row = new String[]{
                    it.status.name(),
                    safe(it.wcagCode),
                    safe(it.summary),
                    fileNameOnly(it.file)
            };

            // The row is measured with the same function drawTableRowWrapFree uses, so this stop
            // check agrees with the drawn height.
            float neededH = estimateRowHeightForWrapFree(fontR, 9.5f, cols, row);
            if (y - neededH < yBottomLimit) {
                // 무료 단순 표는 페이지를 추가하지 않고 여기서 중단
                break;
            }

            Color stColor = statusColor(it.status);
            y = drawTableRowWrapFree(cs, fontR, x, y, w, cols, row, stColor);
        }

        return y;
    }

    private static void drawTableHeaderFree(
            PDPageContentStream cs,
            PDType0Font font,
            float x,
            float y,            // top
            float tableW,
            float headerH,
            float[] cols,
            String[] headers
    ) throws IOException {

        // Uses the shorter of cols and headers and fills a light box. It draws a vertical divider
        // at each column start after the first and places each title 6 points in and 15 below the
        // top through text, whose returned y is ignored.
        int n = Math.min(cols.length, headers.length);

        // header bg
        drawBox(cs, x, y - headerH, tableW, headerH, new Color(241, 245, 249), new Color(203, 213, 225));

        // header text
        float cx = x;
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                // 세로 구분선
                cs.setStrokingColor(new Color(203, 213, 225));
                cs.moveTo(cx, y);
                cs.lineTo(cx, y - headerH);
                cs.stroke();
            }

            float tx = cx + 6f;
            float ty = y - 15f;

            text(cs, font, 10.5f, tx, ty, C_TITLE, headers[i]);
            cx += cols[i];
        }
    }

    /**
     * 무료용: 셀 텍스트를 wrap 출력하고, 행 높이는 가장 긴 셀에 맞춘다.
     */
    private static float drawTableRowWrapFree(
            PDPageContentStream cs,
            PDType0Font font,
            float x,
            float y,            // row top
            float tableW,
            float[] cols,
            String[] row,
            Color statusColor
    ) throws IOException {

        // Rows have no line limit. The height comes from estimateRowHeightForWrapFree, and each
        // cell starts 12 points below the row top.
        int n = Math.min(cols.length, row.length);
        float fontSize = 9.5f;

        // row height 계산(줄 제한 없음)
        float rowH = estimateRowHeightForWrapFree(font, fontSize, cols, row);

        // row bg
        drawBox(cs, x, y - rowH, tableW, rowH, Color.WHITE, new Color(226, 232, 240));

        // cell text
        float cx = x;
        for (int i = 0; i < n; i++) {
            // 셀 구분선
            if (i > 0) {
                cs.setStrokingColor(new Color(226, 232, 240));
                cs.moveTo(cx, y);
                cs.lineTo(cx, y - rowH);
                cs.stroke();
            }

            String cell = row[i] == null ? "" : row[i];
            Color c = (i == 0 && statusColor != null) ? statusColor : C_TEXT; // 상태만 컬러 강조
            float tx = cx + 6f;
            float ty = y - 12f;

            // 셀 크기에 맞춰 wrap 출력
            float maxW = cols[i] - 12f;
            // maxHeight is rowH - 10, which equals the tallest cell's line count times the line
            // height, so the tallest cell prints all its lines. Example at 9.5 points: 3 lines
            // give a rowH of 44.5 and a maxHeight of 34.5, and three 11.5-point lines use exactly
            // 34.5.
            ty = wrapText(cs, font, fontSize, tx, ty, c, cell, maxW, rowH - 10f);

            cx += cols[i];
        }

        return y - rowH;
    }

    /**
     * 무료용 wrap 텍스트 출력기.
     * - 한 줄씩 만들면서 박스 폭 maxWidth 넘으면 줄바꿈
     * - maxHeight를 넘는 줄은 출력하지 않음
     */
    private static float wrapText(
            PDPageContentStream cs,
            PDType0Font font,
            float fontSize,
            float x,
            float y,
            Color color,
            String text,
            float maxWidth,
            float maxHeight
    ) throws IOException {

        if (text == null) return y;

        // The font and color are set once, outside the per-line text objects, and stay in effect
        // for every line drawn.
        cs.setNonStrokingColor(color);
        cs.setFont(font, fontSize);

        float lineH = fontSize + 2f;
        float usedH = 0f;

        List<String> lines = splitToLines(font, fontSize, text, maxWidth);
        for (String line : lines) {
            // Lines are fontSize + 2 apart. The first line that would push the used height past
            // maxHeight is dropped, together with every line after it.
            if (usedH + lineH > maxHeight) break;

            cs.beginText();
            cs.newLineAtOffset(x, y);
            cs.showText(line);
            cs.endText();

            y -= lineH;
            usedH += lineH;
        }

        return y;
    }

    /**
     * row 높이 추정: wrap 결과 줄 수 기반 (줄 제한은 두지 않음)
     */
    private static float estimateRowHeightForWrapFree(
            PDType0Font font,
            float fontSize,
            float[] cols,
            String[] row
    ) throws IOException {

        // Takes the largest line count across the cells, starting from 1 so an empty row still
        // gets one line, and returns count * (fontSize + 2) + 10. Example at 9.5 points: 2 lines
        // give 33.
        int n = Math.min(cols.length, row.length);
        float lineH = fontSize + 2f;
        float maxLines = 1f;

        for (int i = 0; i < n; i++) {
            String cell = row[i] == null ? "" : row[i];
            float maxW = cols[i] - 12f; // padding
            int lines = splitToLines(font, fontSize, cell, maxW).size();
            if (lines > maxLines) maxLines = lines;
        }

        return maxLines * lineH + 10f; // 약간의 여유
    }

    /**
     * 한 셀 텍스트를 너비에 맞게 여러 줄로 분할
     * - 공백 기준 단어 분리(한글/영문 혼합 OK)
     */
    private static List<String> splitToLines(PDType0Font font, float fontSize, String text, float maxWidth) throws IOException {
        List<String> lines = new ArrayList<>();
        // Null or empty text yields one empty line. Unlike wrap, whitespace-only text is not
        // special-cased, and text made only of newlines yields an empty list because split drops
        // trailing empty strings.
        if (text == null || text.isEmpty()) {
            lines.add("");
            return lines;
        }

        // \r 제거
        String clean = text.replace("\r", "");
        // \n 기준으로 나눠 각각 별도 줄로 처리
        String[] paragraphs = clean.split("\n");

        for (String p : paragraphs) {
            StringBuilder line = new StringBuilder();

            // 단어 단위 wrap (공백 기준)
            String[] words = p.split(" ");
            for (String w : words) {
                String candidate = (line.length() == 0) ? w : (line + " " + w);
                float candidateWidth = stringWidth(font, fontSize, candidate);

                if (candidateWidth <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                } else {
                    // 현재 줄 확정
                    if (line.length() > 0) {
                        // An overflowing word starts a fresh line. If it is wider than the whole
                        // cell, splitLongWord cuts it and each piece, the last included, becomes
                        // its own line, so the following word starts on a new line.
                        lines.add(line.toString());
                        line.setLength(0);
                    }

                    // 단어 하나가 너무 길면 강제 쪼개기 (URL/긴 식별자 대비)
                    if (stringWidth(font, fontSize, w) > maxWidth) {
                        splitLongWord(font, fontSize, w, maxWidth, lines);
                    } else {
                        line.append(w);
                        candidateWidth = stringWidth(font, fontSize, w);
                    }
                }
            }

            if (line.length() > 0) {
                lines.add(line.toString());
            }
        }

        return lines;
    }

    /**
     * 긴 단어(URL/ID)를 강제로 글자 단위로 끊어서 maxWidth 안에 들어오게 한다.
     */
    private static void splitLongWord(PDType0Font font, float fontSize, String word, float maxWidth, List<String> outLines) throws IOException {
        // Packs UTF-16 chars greedily into pieces no wider than maxWidth and starts a new piece
        // when the next char would overflow. A single char wider than maxWidth still forms a piece
        // of its own. Example: a 250-point identifier in the 108-point file cell becomes pieces of
        // at most 108 points, the last holding the remainder.
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < word.length(); i++) {
            char ch = word.charAt(i);
            String candidate = buf.toString() + ch;
            if (stringWidth(font, fontSize, candidate) <= maxWidth) {
                buf.append(ch);
            } else {
                if (buf.length() > 0) outLines.add(buf.toString());
                buf.setLength(0);
                buf.append(ch);
            }
        }
        if (buf.length() > 0) outLines.add(buf.toString());
    }

    /**
     * 텍스트 폭 계산
     */
    private static float stringWidth(PDType0Font font, float fontSize, String text) throws IOException {
        // This overload handles PDType0Font arguments; null or empty text measures 0 without
        // reaching the font.
        if (text == null || text.isEmpty()) return 0f;
        // 한글 포함 여부 상관없이 PDFBox가 처리 (폰트 embedding 되어있다는 전제)
        return font.getStringWidth(text) / 1000f * fontSize;
    }
}
