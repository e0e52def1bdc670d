/*
 * Builds a single XHTML document for PDF export from a list of spine files. merge first writes a
 * head containing optional project stylesheet links and generated page CSS. It then walks the
 * spine: entries excluded by name are skipped, a leading cover file is swapped for a cover image
 * section, and each remaining file contributes its body content inside a chapter div. That body
 * content is rebased to OEBPS paths and stripped of links and of layout styles that clip printed
 * pages. The finished text is written to a fixed file under the system temp directory, and that
 * file is returned.
 */
package kr.co.galnetra.epub.solution.export;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;
import kr.co.galnetra.epub.solution.utils.ResourceUtil;

/**
 * spine(xhtml) 파일들을 하나의 XHTML 문서로 합친다.
 *
 * - cover.xhtml은 section.gb-cover-page + cover image 1장만 사용
 * - body 내부의 embedded landmarks nav 제거
 * - table / code / pre / long text 줄바꿈
 * - PDF 전용 CSS 삽입
 */
public final class HtmlMergeServiceFinal {

    private HtmlMergeServiceFinal() {}

    /**
     * Returns the written file, which lives at the same path on every call, so each export
     * overwrites the previous output. opt and spineXhtmlFiles must be non-null; opfFile is used
     * only when a cover is wanted, and its parent is taken as the OEBPS directory.
     */
    public static File merge(
            File opfFile,
            OpfEpub3Reader.Opf3Info info,
            List<File> spineXhtmlFiles,
            PdfExportOptions opt
    ) throws Exception {

        File debugDir = new File(System.getProperty("java.io.tmpdir"), "gomsbook-pdf-debug");
        if (!debugDir.exists()) {
            debugDir.mkdirs();
        }

        File outHtml = new File(debugDir, "goms_export_debug.xhtml");

        // A null info or title yields an empty title, which later falls back to a default title
        // text and suppresses the running header.
        String title = (info != null && info.title() != null)
                ? info.title().trim()
                : "";

        // Links are written before the generated style block, so at equal specificity the
        // generated PDF rules come later and win.
        List<String> cssHrefs = opt.isApplyProjectCss()
                ? ProjectCssCollector.collectStylesheetHrefs(spineXhtmlFiles)
                : List.of();

        StringBuilder sb = new StringBuilder(512 * 1024);

        // The root declares the epub namespace so epub:type attributes copied from chapter bodies
        // stay well-formed; the language is fixed to Korean.
        sb.append("<!DOCTYPE html>\n");
        sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" ")
          .append("xmlns:epub=\"http://www.idpf.org/2007/ops\" ")
          .append("lang=\"ko\" xml:lang=\"ko\">\n");

        sb.append("<head>\n");
        sb.append("  <meta charset=\"UTF-8\"/>\n");
        sb.append("  <title>")
          .append(escape(title.isBlank() ? "GomsBook PDF Export" : title))
          .append("</title>\n");

        for (String href : cssHrefs) {
            sb.append("  <link rel=\"stylesheet\" type=\"text/css\" href=\"")
              .append(escapeAttr(href))
              .append("\" />\n");
        }

        sb.append("  <style>\n");
        sb.append(buildPdfCss(opt, title));
        sb.append("  </style>\n");

        sb.append("</head>\n<body>\n");

        // Set when the loop emits a cover section, so the fallback after the loop never adds a
        // second one.
        boolean coverInserted = false;
        int idx = 0;

        // Because this set stays empty, only the file-name list in opt can exclude a file inside
        // the loop.
        Set<Integer> excludedPages = new HashSet<>(); // 제외 페이지는 PdfExportWizard.applyExcludePages 가 이미 뺐다 (다시 빼면 다른 장이 빠진다)

        for (File f : spineXhtmlFiles) {
            // Null or missing files are skipped without advancing idx, so they take neither a page
            // number nor the cover slot.
            if (f == null || !f.exists()) continue;

            int spineIndex1Based = idx + 1;

            if (shouldExcludeFile(f, spineIndex1Based, opt, excludedPages)) {
                idx++;
                continue;
            }

            // The cover slot applies only to the first counted entry: with the cover on and a name
            // such as Cover.xhtml at idx 0, its own content is dropped and replaced by an image
            // section; if no href resolves, the file contributes nothing.
            boolean isCoverXhtml = opt.isIncludeCover() && idx == 0 && f.getName().toLowerCase().contains("cover");

            if (isCoverXhtml) {
                String coverHref = resolvePdfCoverHref(opfFile.getParentFile(), info);

                if (coverHref != null && !coverHref.isBlank()) {
                    sb.append("\n<section class=\"gb-cover-page\">\n");
                    sb.append("  <img class=\"gb-cover-image\" alt=\"표지\" src=\"")
                      .append(escapeAttr(coverHref))
                      .append("\" />\n");
                    sb.append("</section>\n");
                    coverInserted = true;
                }

                idx++;
                continue;
            }

            String xhtml = Files.readString(f.toPath(), StandardCharsets.UTF_8);
            String inner = EpubBuildUtil.extractBodyInner(xhtml);

            // An empty or unreadable body becomes a visible warning block naming the file instead
            // of silently vanishing from the PDF.
            if (inner == null || inner.isBlank()) {
                inner = "<div class=\"gb-warn\">(Body 추출 실패: " + escape(f.getName()) + ")</div>";
            }

            // Paths are rebased from the text folder to the OEBPS base, the same base the cover's
            // Images/ hrefs assume, before any style cleanup runs.
            inner = ResourceUtil.rewriteFromTextBaseToOebpsBase(inner);
            inner = sanitizeForPdf(inner);
            // Applies the same anchor-to-span rewrite that sanitizeForPdf starts with, so any
            // anchor still present after the first pass is flattened too.
            inner = stripLinksForPdf(inner);

            // The first counted entry never forces a break; later chapters start a new page only
            // when chapter breaks are on, e.g. idx 0 gives auto and idx 3 gives always.
            boolean pageBreak = opt.isChapterPageBreak() && idx > 0;
            String pb = pageBreak ? "always" : "auto";

            sb.append("\n<div class=\"gb-chapter\" style=\"page-break-before:")
              .append(pb)
              .append(";\">\n");
            sb.append(inner);
            sb.append("\n</div>\n");

            idx++;
        }

        // If the cover is enabled but the loop emitted none, for instance because the first spine
        // file is not named cover, a cover section is inserted right after the opening body tag so
        // it still comes first.
        if (opt.isIncludeCover() && !coverInserted) {
            String coverHref = resolvePdfCoverHref(opfFile.getParentFile(), info);

            if (coverHref != null && !coverHref.isBlank()) {
                String coverHtml =
                        "\n<section class=\"gb-cover-page\">\n" +
                        "  <img class=\"gb-cover-image\" alt=\"표지\" src=\"" + escapeAttr(coverHref) + "\" />\n" +
                        "</section>\n";

                // The head was built above with exactly "<body>\n", so this finds the opening tag;
                // appending at the end only happens if it is absent.
                int bodyStart = sb.indexOf("<body>\n");
                if (bodyStart >= 0) {
                    int insertPos = bodyStart + "<body>\n".length();
                    sb.insert(insertPos, coverHtml);
                } else {
                    sb.append(coverHtml);
                }
            }
        }

        sb.append("</body>\n</html>\n");

        // 혹시 merge 과정에서 landmarks가 다시 유입되어도 제거
        String navHtml = sb.toString()
                .replaceAll("(?is)<nav\\b[^>]*epub:type\\s*=\\s*\"landmarks\"[^>]*>.*?</nav>", "");

        Files.writeString(outHtml.toPath(), navHtml, StandardCharsets.UTF_8);

        return outHtml;
    }

    /**
     * Prefers an image found by file name in OEBPS/Images; otherwise uses the OPF cover href,
     * normalised so "..\Images\c.jpg" becomes "../Images/c.jpg" and then "Images/c.jpg". Returns
     * null when neither source gives a value.
     */
    private static String resolvePdfCoverHref(File oebpsDir, OpfEpub3Reader.Opf3Info info) {
        File cover = CoverImageResolver.findCoverImage(oebpsDir);
        if (cover != null) {
            return CoverImageResolver.toHtmlHref(oebpsDir, cover);
        }

        if (info != null && info.coverImageHref() != null && !info.coverImageHref().isBlank()) {
            String href = info.coverImageHref().trim().replace('\\', '/');
            href = href.replace("../Images/", "Images/");
            href = href.replace("./Images/", "Images/");
            return href;
        }

        return null;
    }

    private static String buildPdfCss(PdfExportOptions opt, String bookTitle) {
        // Any paper size other than A4 is treated as Letter, for both the @page size name and the
        // page width.
        String paper = (opt.getPaperSize() == PdfExportOptions.PaperSize.A4) ? "A4" : "Letter";

        double pageWidthMm = (opt.getPaperSize() == PdfExportOptions.PaperSize.A4) ? 210.0 : 215.9;

        // The chapter width is the page width minus side margins, floored at 50 mm: A4 with 20 mm
        // each side gives 170.00mm, while 100 mm each side would give 10 and is raised to 50.
        double contentWidthMm = pageWidthMm - opt.getMarginLeftMm() - opt.getMarginRightMm();
        if (contentWidthMm < 50.0) {
            contentWidthMm = 50.0;
        }

        // Page numbers render centred at the bottom as "- 3 -"; the header shows the trimmed title
        // only when enabled and non-blank, escaped for a quoted CSS string.
        String footer = opt.isShowPageNumbers()
                ? "@bottom-center { content: \"- \" counter(page) \" -\"; font-size: 10pt; }"
                : "";

        String header = opt.isShowHeaderTitle() && bookTitle != null && !bookTitle.isBlank()
                ? "@top-center { content: \"" + cssString(bookTitle.trim()) + "\"; font-family: \"NanumBarunGothic\"; font-weight: 700; font-size: 10pt; }"
                : "";

        // In this text block %% is a literal percent sign for formatted. The ten arguments fill,
        // in order, the paper size, the top, right, bottom and left margins, the header and footer
        // boxes, the first-page size, and the chapter width twice to two decimals. The first page
        // gets no margin and blank header and footer, so a cover section can fill it edge to edge.
        return """
            @page {
              size: %s;
              margin: %dmm %dmm %dmm %dmm;
              %s
              %s
            }

            @page:first {
              size: %s;
              margin: 0;
              @top-center { content: none; }
              @bottom-center { content: none; }
            }

            html, body {
              margin: 0;
              padding: 0;
              width: 100%%;
              max-width: 100%%;
            }

         body {
           margin: 0;
           padding: 0;
           box-sizing: border-box;
           font-family: "NanumBarunGothic", "Noto Sans KR", sans-serif;
           line-height: 1.7;
           font-size: 12pt;
           word-break: break-word;
           word-wrap: break-word;
           overflow-wrap: break-word;
           overflow-x: hidden;
         }

            .gb-cover-page {
              width: 100%%;
              height: 100vh;
              margin: 0;
              padding: 0;
              overflow: hidden;
              page-break-after: always;
              page-break-inside: avoid;
              break-inside: avoid;
            }

            .gb-cover-image {
              display: block;
              width: 100%%;
              height: 100vh;
              margin: 0;
              padding: 0;
              object-fit: cover;
            }

            figure {
              text-align: center;
              margin: 24px 0;
            }

            img#chapter_img_1,
            .author-image {
              width: 110px;
              max-width: 110px;
              height: auto;
              display: block;
              margin: 0 auto;
            }

         .gb-chapter {
           width: %.2fmm !important;
           max-width: %.2fmm !important;
           min-width: 0;
           margin: 0 !important;
           padding: 0 !important;
           height: auto !important;
           min-height: 0 !important;
           page-break-inside: auto;
           break-inside: auto;
         }

            .gb-chapter,
            .gb-chapter div,
            .gb-chapter section,
            .gb-chapter article,
            .gb-chapter main,
            .gb-chapter aside,
            .gb-chapter nav,
            .gb-chapter p,
            .gb-chapter ul,
            .gb-chapter ol,
            .gb-chapter li,
            .gb-chapter dl,
            .gb-chapter dt,
            .gb-chapter dd,
            .gb-chapter blockquote,
            .gb-chapter figure,
            .gb-chapter pre,
            .gb-chapter table,
            .gb-chapter thead,
            .gb-chapter tbody,
            .gb-chapter tfoot,
            .gb-chapter tr,
            .gb-chapter td,
            .gb-chapter th {
              box-sizing: border-box;
              max-width: 100%%;
              min-width: 0;
            }

.gb-chapter p,
.gb-chapter li,
.gb-chapter blockquote,
.gb-chapter dd,
.gb-chapter dt,
.gb-chapter span {
  orphans: 3;
  widows: 3;
  word-break: break-word;
  word-wrap: break-word;
  overflow-wrap: break-word;
  white-space: normal;
  padding-right: 1.5mm;
}

            .gb-chapter h1,
            .gb-chapter h2,
            .gb-chapter h3,
            .gb-chapter h4,
            .gb-chapter h5,
            .gb-chapter h6 {
              page-break-after: avoid;
              page-break-inside: avoid;
              break-after: avoid;
              break-inside: avoid;
              max-width: 100%%;
            }

            .gb-chapter img,
            .gb-chapter svg,
            .gb-chapter canvas {
              display: block;
              max-width: 100%%;
              height: auto !important;
              page-break-inside: avoid;
              break-inside: avoid;
            }

            .gb-chapter table {
              width: 100%%;
              max-width: 100%%;
              table-layout: fixed;
              border-collapse: collapse;
              page-break-inside: auto;
            }

            .gb-chapter th,
            .gb-chapter td {
              word-break: break-word;
              word-wrap: break-word;
              overflow-wrap: break-word;
              white-space: normal;
              vertical-align: top;
            }

            .gb-chapter pre,
            .gb-chapter code {
              white-space: pre-wrap !important;
              word-break: break-word !important;
              word-wrap: break-word !important;
              overflow-wrap: break-word !important;
            }

            .gb-chapter a,
            .gb-chapter a:link,
            .gb-chapter a:visited,
            .gb-chapter a:hover,
            .gb-chapter a:active {
              color: inherit !important;
              text-decoration: none !important;
            }

            .gb-chapter [style*="100vh"],
            .gb-chapter [style*="height:100vh"],
            .gb-chapter [style*="height: 100vh"] {
              height: auto !important;
              min-height: 0 !important;
            }

            .gb-chapter [style*="position:fixed"],
            .gb-chapter [style*="position: fixed"] {
              position: static !important;
            }

            .gb-warn {
              padding: 8px;
              border: 1px dashed #999;
              margin: 12px 0;
            }
            """.formatted(
                paper,
                opt.getMarginTopMm(),
                opt.getMarginRightMm(),
                opt.getMarginBottomMm(),
                opt.getMarginLeftMm(),
                header,
                footer,
                paper,
                contentWidthMm,
                contentWidthMm
        );
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again; a"b becomes a\"b.
     */
    private static String cssString(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * The ampersand is replaced first so the entities produced by later replacements are not
     * escaped twice; quotes are left alone, so this suits text content only.
     */
    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * For double-quoted attribute values: only the ampersand, first, and the double quote are
     * escaped.
     */
    private static String escapeAttr(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;")
                .replace("\"", "&quot;");
    }

    /**
     * Replaces each anchor with a span holding its inner content, dropping href and every other
     * attribute; the lazy match pairs each opening a tag with the nearest following </a>.
     */
    private static String stripLinksForPdf(String html) {
        if (html == null || html.isBlank()) return html;

        String out = html;

        // <a ...>text</a> -> <span>text</span>
        out = out.replaceAll("(?is)<a\\b[^>]*>(.*?)</a>", "<span>$1</span>");

        return out;
    }

    /**
     * Apart from the left and right rules, the patterns are not tied to tags, so they rewrite
     * matching declarations in style attributes, embedded style blocks and plain text alike.
     */
    private static String sanitizeForPdf(String html) {
        if (html == null || html.isBlank()) return html;

        String out = html;

        // 1) 링크 제거
        // <a ...>text</a> -> <span>text</span>
        out = out.replaceAll("(?is)<a\\b[^>]*>(.*?)</a>", "<span>$1</span>");

        // 2) 세로로 잘리는 레이아웃 방지
        out = out.replaceAll("(?i)overflow\\s*:\\s*hidden\\s*;?", "overflow:visible;");
        out = out.replaceAll("(?i)position\\s*:\\s*fixed\\s*;?", "position:static;");
        out = out.replaceAll("(?i)height\\s*:\\s*100vh\\s*;?", "height:auto;");
        out = out.replaceAll("(?i)min-height\\s*:\\s*100vh\\s*;?", "min-height:0;");
        out = out.replaceAll("(?i)max-height\\s*:\\s*100vh\\s*;?", "max-height:none;");

        // 3) 가로로 잘리는 레이아웃 방지
        out = out.replaceAll("(?i)width\\s*:\\s*100vw\\s*;?", "width:100%;");
        // Any width whose value ends in vw becomes 100%, e.g. "width: 80vw;" turns into
        // "width:100%;"; the value cannot cross a semicolon or quote.
        out = out.replaceAll("(?i)width\\s*:\\s*[^;\"']*vw\\s*;?", "width:100%;");
        // Every min-width is reset to 0 and max-width:none becomes 100%, letting elements shrink
        // to the chapter width set in the generated CSS.
        out = out.replaceAll("(?i)min-width\\s*:\\s*[^;\"']+\\s*;?", "min-width:0;");
        out = out.replaceAll("(?i)max-width\\s*:\\s*none\\s*;?", "max-width:100%;");

        // 4) 좌우 여백 폭주 방지
        out = out.replaceAll("(?i)margin-left\\s*:\\s*[^;\"']+\\s*;?", "margin-left:0;");
        out = out.replaceAll("(?i)margin-right\\s*:\\s*[^;\"']+\\s*;?", "margin-right:0;");
        out = out.replaceAll("(?i)padding-left\\s*:\\s*[^;\"']+\\s*;?", "padding-left:0;");
        out = out.replaceAll("(?i)padding-right\\s*:\\s*[^;\"']+\\s*;?", "padding-right:0;");

        // 5) 한 줄로 뻗는 텍스트 방지
        out = out.replaceAll("(?i)white-space\\s*:\\s*nowrap\\s*;?", "white-space:normal;");

        // 6) PDF에서 이상하게 밀리는 나눔 케이스 방지
        out = out.replaceAll("(?i)transform\\s*:\\s*translateX\\([^;]+\\)\\s*;?", "");
        // left/right 는 태그 안(style 속성)에서만 바꾼다: 본문의 "Right: …" 는 그대로
        out = out.replaceAll("(?i)(?<![\\w-])left\\s*:\\s*[^;\"'<>]+\\s*;?(?=[^<>]*>)", "left:auto;");
        out = out.replaceAll("(?i)(?<![\\w-])right\\s*:\\s*[^;\"'<>]+\\s*;?(?=[^<>]*>)", "right:auto;");

        return out;
    }
    
    /**
     * Parses a comma list of page numbers and inclusive ranges into a set; "1, 3-5, 9-7" gives
     * {1,3,4,5,7,8,9}. Reversed ranges are swapped. Non-numeric tokens are ignored, as are tokens
     * with more than one dash, and "-2" splits into an empty start that fails to parse and is
     * dropped.
     */
    private static Set<Integer> parseExcludePages(String expr) {
        Set<Integer> result = new HashSet<>();

        if (expr == null || expr.isBlank()) {
            return result;
        }

        for (String raw : expr.split(",")) {
            String token = raw.trim();
            if (token.isEmpty()) continue;

            if (token.contains("-")) {
                String[] range = token.split("-");
                if (range.length == 2) {
                    try {
                        int start = Integer.parseInt(range[0].trim());
                        int end = Integer.parseInt(range[1].trim());

                        if (start > end) {
                            int tmp = start;
                            start = end;
                            end = tmp;
                        }

                        for (int page = start; page <= end; page++) {
                            result.add(page);
                        }
                    } catch (NumberFormatException ignore) {
                    }
                }
            } else {
                try {
                    result.add(Integer.parseInt(token));
                } catch (NumberFormatException ignore) {
                }
            }
        }

        return result;
    }

    /**
     * A file is excluded when its 1-based spine position is in the set, or when its name equals
     * any non-blank list entry; names are trimmed and compared in lower case with Locale.ROOT, so
     * " Nav.XHTML " excludes nav.xhtml.
     */
    private static boolean shouldExcludeFile(File f, int spineIndex1Based, PdfExportOptions opt, Set<Integer> excludedPages) {
        if (excludedPages.contains(spineIndex1Based)) {
            return true;
        }

        if (opt.getExcludeFileNames() != null && !opt.getExcludeFileNames().isEmpty()) {
            String name = f.getName().toLowerCase(Locale.ROOT);
            for (String ex : opt.getExcludeFileNames()) {
                if (ex != null && !ex.isBlank() && name.equals(ex.trim().toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
        }

        return false;
    }
}
