/*
 * Rewrites a stylesheet file in place so that every h1–h5 block gets the heading color and every p
 * block gets the body color. updateColors reads the whole file, passes the text through
 * upsertColor once per selector, and writes the result back as UTF-8.
 */
package kr.co.galnetra.epub.pdf;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CssColorUpdater {

    private static final String[] HEADING_SELECTORS = {"h1","h2","h3","h4","h5"};
    private static final String[] BODY_SELECTORS = {"p"};

    public static void updateColors(Path cssPath, String headingColor, String bodyColor) throws IOException {
        String css = Files.readString(cssPath);

        for (String sel : HEADING_SELECTORS) {
            css = upsertColor(css, sel, headingColor);
        }
        for (String sel : BODY_SELECTORS) {
            css = upsertColor(css, sel, bodyColor);
        }
        Files.writeString(cssPath, css, StandardCharsets.UTF_8);
    }

    /** 특정 셀렉터 블록 안에 color 값을 넣거나 교체 */
    private static String upsertColor(String css, String selector, String colorHex) {
        // Matches a selector that is directly followed by its braces, and the lazy body stops at
        // the first closing brace, so in "h1, h2 {" only h2 matches.
        String blockRegex = "(?s)(\\b" + Pattern.quote(selector) + "\\b\\s*\\{)(.*?)(\\})";
        Pattern block = Pattern.compile(blockRegex);
        // The lookbehind skips names like background-color, and a value with no semicolon is
        // matched up to the end of the body.
        Pattern colorProp = Pattern.compile("(?i)(?<![\\w-])color\\s*:\\s*[^;]*;?");

        Matcher m = block.matcher(css);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String open = m.group(1), body = m.group(2), close = m.group(3);
            Matcher cm = colorProp.matcher(body);
            if (cm.find()) {
                body = cm.replaceFirst("color:" + colorHex + ";");
            } else {
                body = "color:" + colorHex + ";" + (body.trim().isEmpty() ? "" : " " + body);
            }
            String replacement = open + body + close;
            // quoteReplacement stops a "$" or "\" in the rebuilt block from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
