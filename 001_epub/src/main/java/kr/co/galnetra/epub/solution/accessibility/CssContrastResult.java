/*
 * Immutable result of one contrast check: the rule and page it came from, the two colours
 * compared, the computed ratio and the pass verdict. It also has helpers that format the ratio and
 * the verdict for display.
 */
package kr.co.galnetra.epub.solution.accessibility;

public class CssContrastResult {

    private final String xhtmlFile;
    private final String cssFile;
    private final String selector;
    private final String textColor;
    private final String backgroundColor;
    /**
     * Both the ratio and the pass flag are supplied by the caller; nothing here derives one from
     * the other.
     */
    private final double contrastRatio;
    private final boolean pass;

    public CssContrastResult(
            String xhtmlFile,
            String cssFile,
            String selector,
            String textColor,
            String backgroundColor,
            double contrastRatio,
            boolean pass
    ) {
        this.xhtmlFile = xhtmlFile;
        this.cssFile = cssFile;
        this.selector = selector;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.contrastRatio = contrastRatio;
        this.pass = pass;
    }

    public String getXhtmlFile() { return xhtmlFile; }
    public String getCssFile() { return cssFile; }
    public String getSelector() { return selector; }
    public String getTextColor() { return textColor; }
    public String getBackgroundColor() { return backgroundColor; }
    public double getContrastRatio() { return contrastRatio; }
    public boolean isPass() { return pass; }

    public String getPassText() {
        return pass ? "PASS" : "FAIL";
    }

    /**
     * Rounds to two decimals using the default locale, so 4.5 gives "4.50"; some locales print a
     * comma instead of a dot.
     */
    public String getContrastRatioText() {
        return String.format("%.2f", contrastRatio);
    }
}
