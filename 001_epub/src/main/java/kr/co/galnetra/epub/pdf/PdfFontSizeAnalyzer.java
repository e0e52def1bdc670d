/*
 * Collects every character on a PDF page with its position, point size, font name, boldness and
 * fill color, and groups the characters into visual lines for layout analysis. extract runs a
 * PDFBox text pass over one page into a discarded writer, so the useful result is the line list
 * built as a side effect. Both character callbacks add to the same shared lines list and current
 * line. startPage clears the current line so that lines never span pages.
 */
package kr.co.galnetra.epub.pdf;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public class PdfFontSizeAnalyzer extends PDFTextStripper {

    public static class CharInfo {
        public final String text;
        public final float x;
        public final float y;
        public final float fontSizePt;
        public final String fontName;
        public final boolean bold;
        public final String colorHex; // #rrggbb

        public CharInfo(String t, float x, float y, float fs, String fn, boolean bold, String colorHex) {
            this.text = t; this.x = x; this.y = y; this.fontSizePt = fs; this.fontName = fn; this.bold = bold; this.colorHex = colorHex;
        }
    }

    /**
     * A run of characters whose y lies within the merge threshold of the first character's y.
     * Every measure is computed on demand from chars.
     */
    public static class LineInfo {
        public final List<CharInfo> chars = new ArrayList<>();

        public String getText() {
            return chars.stream().map(c -> c.text).collect(Collectors.joining());
        }

        public float avgFont() {
            return (float) chars.stream().mapToDouble(c -> c.fontSizePt).average().orElse(0);
        }

        public float y() {
            // The line's y is its first character's y, so each later character is compared against
            // that value and not against a running mean.
            return chars.isEmpty() ? 0 : chars.get(0).y;
        }

        public boolean isBold() {
            // Whitespace characters are ignored, and a single bold visible character marks the
            // whole line bold.
            return chars.stream().filter(c -> c.text.trim().length() > 0)
                        .anyMatch(c -> c.bold);
        }
        public float left() {
            return chars.stream().map(c -> c.x).min(Float::compare).orElse(0f);
        }
        // 가장 오른쪽 x
        public float right() {
            return chars.stream().map(c -> c.x).max(Float::compare).orElse(0f);
        }
        // 현재 페이지폭 대비 중앙 정렬 판단
        public boolean isCentered(float pageWidth) {
            float margin = 20f; // 중간을 기대할 최소 여백 (상황에 맞게 조절)
            float mid = (left() + right()) / 2f;
            // With pageWidth 595 the midpoint must lie strictly between 267.75 and 327.25, the
            // left x must exceed 20 and the right x must be below 575. Both ends use character
            // start x values.
            if (mid > pageWidth * 0.45f && mid < pageWidth * 0.55f) {
                if (Math.abs(left()) > margin && (pageWidth - right()) > margin) {
                    return true;
                }
            }
            return false;
        }
        // 가장 많이 쓰인 컬러(없으면 null)
        public String dominantColorHex() {
            // Counts characters per color and ignores characters with no color. On a tie, the
            // winner depends on HashMap iteration order.
            return chars.stream()
               .filter(c -> c.colorHex != null)
               .collect(java.util.stream.Collectors.groupingBy(c -> c.colorHex, java.util.stream.Collectors.counting()))
               .entrySet().stream()
               .max(Map.Entry.comparingByValue())
               .map(Map.Entry::getKey)
               .orElse(null);
        }
    }

    private final List<LineInfo> lines = new ArrayList<>();
    private LineInfo current;
    /**
     * A character whose y differs from the current line's y by more than this starts a new line.
     * From a line at 100.0, a character at 101.5 joins it and one at 102.5 does not.
     */
    private final float yMergeThreshold = 2.0f;
    private float pageWidth = 595f;

    public PdfFontSizeAnalyzer() throws IOException {
        setSortByPosition(true); // 위치 기반 정렬
    }

    @Override
    protected void startPage(PDPage page) throws IOException {
        super.startPage(page);
        current = null; // 줄 그룹 초기화
        if (page != null && page.getMediaBox() != null) {
            pageWidth = page.getMediaBox().getWidth();
        }
    }

    @Override
    protected void processTextPosition(TextPosition tp) {
        // 글자 위치, 폰트 크기, 폰트명/볼드, 좌표, 색상 저장
        try {
            float fs = tp.getFontSizeInPt();
            String fn = "unknown";
            boolean bold = false;
            PDFont font = tp.getFont();
            if (font != null) {
                String name = font.getName();
                if (name != null) fn = name;
                PDFontDescriptor desc = font.getFontDescriptor();
                // The character is bold if the descriptor weight is 600 or more, or if the font
                // name contains "bold" in any case, as in "Foo-Bold".
                if (desc != null && desc.getFontWeight() >= 600) {
                    bold = true;
                }
            }
            if (fn.toLowerCase().contains("bold")) {
                bold = true;
            }
            float x = tp.getXDirAdj();
            float y = tp.getYDirAdj();

            String colorHex = null;
            try {
                PDGraphicsState graphicsState = getGraphicsState();
                if (graphicsState != null) {
                    PDColor pdColor = graphicsState.getNonStrokingColor();
                    if (pdColor != null) {
                        // toRGB gives a packed RGB int. A failure here leaves the color null but
                        // keeps the character.
                        int rgb = pdColor.toRGB();
                        Color awt = new Color(rgb, true);
                        colorHex = toHex(awt);
                    }
                }
            } catch (Exception e) {}

            // Starts a new line for the first character after startPage or when y jumps past the
            // threshold. The outer catch drops a character whose data cannot be read.
            if (current == null || Math.abs(current.y() - y) > yMergeThreshold) {
                current = new LineInfo();
                lines.add(current);
            }
            current.chars.add(new CharInfo(tp.getUnicode(), x, y, fs, fn, bold, colorHex));
        } catch (Exception ignore) {}
    }

    private static String toHex(Color c) {
        // Formats 0xff8000 as "#ff8000". The alpha channel is ignored.
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    @Override
    protected void writeString(String text, List<TextPosition> positions) throws IOException {
        // Records the same fields as processTextPosition for each positioned character, then
        // passes the text on to the stripper's normal output.
        for (TextPosition tp : positions) {
            float fs = tp.getFontSizeInPt();
            String fn = (tp.getFont() != null && tp.getFont().getName() != null) ? tp.getFont().getName() : "unknown";
            boolean bold = fn.toLowerCase().contains("bold") ||
                           ((tp.getFont() != null) && (tp.getFont().getFontDescriptor() != null) &&
                           tp.getFont().getFontDescriptor().getFontWeight() >= 600f);
            float x = tp.getXDirAdj();
            float y = tp.getYDirAdj();

            String colorHex = null;
            try {
                PDGraphicsState graphicsState = getGraphicsState();
                if (graphicsState != null) {
                    PDColor pdColor = graphicsState.getNonStrokingColor();
                    if (pdColor != null) {
                        int rgb = pdColor.toRGB();
                        Color awt = new Color(rgb, true);
                        colorHex = toHex(awt);
                    }
                }
            } catch (Exception e) {}

            if (current == null || Math.abs(current.y() - y) > yMergeThreshold) {
                current = new LineInfo();
                lines.add(current);
            }
            current.chars.add(new CharInfo(tp.getUnicode(), x, y, fs, fn, bold, colorHex));
        }
        super.writeString(text, positions);
    }

    public List<LineInfo> getLines() { return lines; }

    public static List<PdfFontSizeAnalyzer.LineInfo> extract(PDDocument doc, int page) throws IOException {
        PdfFontSizeAnalyzer analyzer = new PdfFontSizeAnalyzer();
        // PDFTextStripper pages are 1-based, so page selects a single page counting from 1.
        analyzer.setStartPage(page);
        analyzer.setEndPage(page);
        // Text output goes to a null stream. A fresh analyzer per call keeps lines from earlier
        // calls out of the result.
        analyzer.writeText(doc, new OutputStreamWriter(OutputStream.nullOutputStream()));
        return analyzer.getLines();
    }

}
