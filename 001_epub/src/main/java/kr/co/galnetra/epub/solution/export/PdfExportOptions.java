/*
 * Mutable holder for PDF export settings. A single instance is passed to both wizard pages, and
 * they write into it from widget listeners as the user edits. Defaults: cover included, project
 * CSS applied, a new page per chapter, page numbers shown, header title hidden, A4 paper, margins
 * of 18/16/18/16 mm (top/right/bottom/left), and automatic PDF cover generation on.
 */
package kr.co.galnetra.epub.solution.export;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PdfExportOptions {
    public enum PaperSize {
        A4, LETTER
    }

    /**
     * These defaults are what the wizard first shows, because the options page seeds its
     * checkboxes, combo and spinners from the getters.
     */
    private boolean includeCover = true;
    private boolean applyProjectCss = true;
    private boolean chapterPageBreak = true;
    private boolean showPageNumbers = true;

    private boolean showHeaderTitle = false;

    private PaperSize paperSize = PaperSize.A4;

    /**
     * Margins are in millimetres. The options page spinners keep them within 0–50, but the setters
     * accept any int.
     */
    private int marginTopMm = 18;
    private int marginRightMm = 16;
    private int marginBottomMm = 18;
    private int marginLeftMm = 16;

    /**
     * Null until the output page validates a non-blank path; that page appends ".pdf" when the
     * typed path lacks it.
     */
    private File outputPdf;
    /**
     * Raw text as typed, trimmed by the options page. Nothing here parses it, so malformed ranges
     * are stored as they are, and a cleared field stores "".
     */
    private String excludePages; // ex) "1,3,5-7"
    /**
     * The setter never leaves this null, since null is replaced by a new empty list.
     */
    private List<String> excludeFileNames = new ArrayList<>(); // ex) Text/p001.xhtml
    /**
     * Null when unset or when the options page could not parse the typed text as an integer; zero
     * and negative values are not rejected here.
     */
    private Integer maxPdfPages; // ex) 12

    /**
     * Neither wizard page has a control for this flag, so it keeps its default of true unless the
     * setter is called.
     */
    private boolean autoGeneratePdfCover = true;

    public boolean isIncludeCover() { return includeCover; }
    public void setIncludeCover(boolean includeCover) { this.includeCover = includeCover; }

    public boolean isApplyProjectCss() { return applyProjectCss; }
    public void setApplyProjectCss(boolean applyProjectCss) { this.applyProjectCss = applyProjectCss; }

    public boolean isChapterPageBreak() { return chapterPageBreak; }
    public void setChapterPageBreak(boolean chapterPageBreak) { this.chapterPageBreak = chapterPageBreak; }

    public boolean isShowPageNumbers() { return showPageNumbers; }
    public void setShowPageNumbers(boolean showPageNumbers) { this.showPageNumbers = showPageNumbers; }

    public boolean isShowHeaderTitle() { return showHeaderTitle; }
    public void setShowHeaderTitle(boolean showHeaderTitle) { this.showHeaderTitle = showHeaderTitle; }

    public PaperSize getPaperSize() { return paperSize; }
    public void setPaperSize(PaperSize paperSize) { this.paperSize = paperSize; }

    public int getMarginTopMm() { return marginTopMm; }
    public void setMarginTopMm(int marginTopMm) { this.marginTopMm = marginTopMm; }

    public int getMarginRightMm() { return marginRightMm; }
    public void setMarginRightMm(int marginRightMm) { this.marginRightMm = marginRightMm; }

    public int getMarginBottomMm() { return marginBottomMm; }
    public void setMarginBottomMm(int marginBottomMm) { this.marginBottomMm = marginBottomMm; }

    public int getMarginLeftMm() { return marginLeftMm; }
    public void setMarginLeftMm(int marginLeftMm) { this.marginLeftMm = marginLeftMm; }

    public File getOutputPdf() { return outputPdf; }
    public void setOutputPdf(File outputPdf) { this.outputPdf = outputPdf; }
    
    public boolean isAutoGeneratePdfCover() {
        return autoGeneratePdfCover;
    }

    public void setAutoGeneratePdfCover(boolean autoGeneratePdfCover) {
        this.autoGeneratePdfCover = autoGeneratePdfCover;
    }

    public String getExcludePages() { return excludePages; }
    public void setExcludePages(String excludePages) { this.excludePages = excludePages; }

    /**
     * Returns the held list itself, not a copy, so entries added through it change these options.
     */
    public List<String> getExcludeFileNames() { return excludeFileNames; }
    public void setExcludeFileNames(List<String> excludeFileNames) { this.excludeFileNames = excludeFileNames == null ? new ArrayList<>() : excludeFileNames; }

    public Integer getMaxPdfPages() { return maxPdfPages; }
    public void setMaxPdfPages(Integer maxPdfPages) { this.maxPdfPages = maxPdfPages; }
}
