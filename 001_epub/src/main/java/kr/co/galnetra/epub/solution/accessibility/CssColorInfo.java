/*
 * Holds the colours of one CSS rule as found for one page: the XHTML file name, the CSS file's
 * absolute path, the selector text, and the resolved text and background colours.
 */
package kr.co.galnetra.epub.solution.accessibility;

public class CssColorInfo {

    /**
     * A bare file name, not a path, when built by CssAnalyzer.
     */
    private final String xhtmlFile;
    private final String cssFile;
    private final String selector;
    /**
     * Either colour may be null when the rule sets only the other; CssAnalyzer never builds one
     * with both null.
     */
    private final String textColor;
    private final String backgroundColor;

    public CssColorInfo(
            String xhtmlFile,
            String cssFile,
            String selector,
            String textColor,
            String backgroundColor
    ) {
        this.xhtmlFile = xhtmlFile;
        this.cssFile = cssFile;
        this.selector = selector;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    public String getXhtmlFile() {
        return xhtmlFile;
    }

    public String getCssFile() {
        return cssFile;
    }

    public String getSelector() {
        return selector;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public String toString() {
        return "CssColorInfo{" +
                "xhtmlFile='" + xhtmlFile + '\'' +
                ", cssFile='" + cssFile + '\'' +
                ", selector='" + selector + '\'' +
                ", textColor='" + textColor + '\'' +
                ", backgroundColor='" + backgroundColor + '\'' +
                '}';
    }
}
