/*
 * Reads one CSS file and one XHTML page and returns, for each CSS rule whose selector seems to
 * target something in that page, the text and background colour it sets, with custom properties
 * and var() references resolved. Comments are stripped first. Then every --name declaration is
 * gathered into one map that all rule lookups share. For each rule, extractProperty pulls the raw
 * value, extractColorFromBackground picks a colour out of a background shorthand, and
 * resolveCssColor turns keywords and var() into a concrete value. Selector matching is purely
 * textual: regexes look for the rightmost class, id or tag in the page markup, and
 * extractDefaultBackgroundColor separately finds a page background from body or :root.
 */
package kr.co.galnetra.epub.solution.accessibility;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CssAnalyzer
 *
 * 정책:
 * 1) 개별 rule마다 xhtml 사용 여부 확인
 * 2) color, background-color, background 단축 속성 분석
 * 3) CSS 전역변수 --color, --bg-color 등 해석
 * 4) var(--변수명, fallback) 해석
 * 5) color, background-color 둘 다 없음 -> 대비 계산 제외대상
 */
public class CssAnalyzer {

    /**
     * Used as the text colour when color resolves to inherit, initial, unset or currentColor.
     */
    private static final String DEFAULT_TEXT_COLOR = "#000000";
    /**
     * Returned by extractDefaultBackgroundColor when neither body nor :root yields a background
     * colour.
     */
    private static final String DEFAULT_BACKGROUND_COLOR = "#FFFFFF";

    /**
     * Returns one CssColorInfo per kept rule, in the order the rules appear in the CSS. Both files
     * are read whole as UTF-8, and a read failure is thrown as IOException. A rule is kept only
     * when its selector matches the page and at least one of its two colours resolves to a
     * non-blank value.
     */
    public static List<CssColorInfo> extractColorInfos(File cssFile, File xhtmlFile) throws IOException {
        String css = Files.readString(cssFile.toPath(), StandardCharsets.UTF_8);
        String xhtml = Files.readString(xhtmlFile.toPath(), StandardCharsets.UTF_8);
        String xhtmlFileName = xhtmlFile.getName();

        css = css.replaceAll("(?s)/\\*.*?\\*/", "");

        // Variables are collected from the whole stylesheet whatever selector declares them, so a
        // --x set in any rule is visible to every rule.
        Map<String, String> cssVariables = extractCssVariables(css);
        List<CssColorInfo> result = new ArrayList<>();

        // Group 1 is the selector text back to the previous ';' or '{', and group 2 is the body up
        // to the first '}', so bodies are read flat without nesting.
        Pattern blockPattern = Pattern.compile("(?s)([^\\{;]+)\\{([^\\}]*)\\}");
        Matcher blockMatcher = blockPattern.matcher(css);

        while (blockMatcher.find()) {
            String selector = blockMatcher.group(1).trim();
            String body = blockMatcher.group(2).trim();

            if (!isSelectorUsedInXhtml(selector, xhtml)) {
                continue;
            }

            // Only the first declaration of each property in the body is used.
            String textColor = extractProperty(body, "color");
            String bgColor = extractProperty(body, "background-color");

            // The background shorthand is consulted only when no background-color was found; for
            // example, 'background: url(x.png) #eee' yields '#eee'.
            if (isBlank(bgColor)) {
                String background = extractProperty(body, "background");
                bgColor = extractColorFromBackground(background);
            }

            // Text falls back to black for inherit-like keywords, but background gets null, so a
            // rule whose only colour is 'background: inherit' counts as having no colour at all.
            textColor = resolveCssColor(textColor, cssVariables, DEFAULT_TEXT_COLOR);
            bgColor = resolveCssColor(bgColor, cssVariables, null);

            // A rule with neither colour, such as one with only margins, is not reported; a rule
            // with just one colour is still reported, with the other as null.
            if (isBlank(textColor) && isBlank(bgColor)) {
                continue;
            }

            result.add(new CssColorInfo(
                xhtmlFileName,
                cssFile.getAbsolutePath(),
                selector,
                normalizeColor(textColor),
                normalizeColor(bgColor)
            ));
        }

        return result;
    }

    /**
     * Collects every '--name: value;' declaration into a map keyed with the leading '--'; when a
     * name is declared more than once, the last declaration wins. A second, single pass expands
     * var() references inside the values, following chains through resolveVar, so '--bg:
     * var(--base)' ends with --base's value.
     */
    private static Map<String, String> extractCssVariables(String css) {
        Map<String, String> map = new HashMap<>();

        Pattern p = Pattern.compile("(?i)--([a-zA-Z0-9_-]+)\\s*:\\s*([^;]+);");
        Matcher m = p.matcher(css);

        while (m.find()) {
            String name = "--" + m.group(1).trim();
            String value = m.group(2).trim();
            map.put(name, normalizeColor(value));
        }

        // Iterates over a copy of the entries because the loop writes back into the same map. A
        // value that resolves to blank keeps its unexpanded text.
        for (Map.Entry<String, String> entry : new ArrayList<>(map.entrySet())) {
            String resolved = resolveVar(entry.getValue(), map);
            if (!isBlank(resolved)) {
                map.put(entry.getKey(), normalizeColor(resolved));
            }
        }

        return map;
    }

    /**
     * Turns a raw property value into a concrete colour string, or null when the input is blank.
     * The keywords inherit, initial, unset and currentColor return defaultForInherit, which
     * callers pass as black for text and null for backgrounds.
     */
    private static String resolveCssColor(
            String color,
            Map<String, String> cssVariables,
            String defaultForInherit
    ) {
        if (isBlank(color)) {
            return null;
        }

        String c = normalizeColor(color);

        if ("inherit".equalsIgnoreCase(c)) {
            return defaultForInherit;
        }

        if ("initial".equalsIgnoreCase(c)) {
            return defaultForInherit;
        }

        if ("unset".equalsIgnoreCase(c)) {
            return defaultForInherit;
        }

        if ("currentColor".equalsIgnoreCase(c)) {
            return defaultForInherit;
        }

        // The keyword checks are repeated after expansion because a variable can hold a keyword;
        // for example, '--c: inherit' used as 'color: var(--c)' gives black.
        c = resolveVar(c, cssVariables);

        if ("inherit".equalsIgnoreCase(c)) {
            return defaultForInherit;
        }

        if ("initial".equalsIgnoreCase(c)) {
            return defaultForInherit;
        }

        if ("unset".equalsIgnoreCase(c)) {
            return defaultForInherit;
        }

        return normalizeColor(c);
    }

    /**
     * Replaces each var(--name[, fallback]) with the variable's value, else the fallback, else an
     * empty string. After each replacement the matcher restarts on the new string, so a
     * substituted value that itself holds var() is expanded too: var(--a) with --a = var(--b) and
     * --b = #fff ends as #fff. The seen set makes a second lookup of the same name yield nothing,
     * so a self-referencing variable falls back instead of looping.
     */
    private static String resolveVar(String value, Map<String, String> cssVariables) {
        if (isBlank(value)) {
            return value;
        }

        String result = value;

        Pattern p = Pattern.compile(
            "var\\s*\\(\\s*(--[a-zA-Z0-9_-]+)\\s*(?:,\\s*([^\\)]+))?\\)"
        );

        Matcher m = p.matcher(result);
        Set<String> seen = new LinkedHashSet<>();

        while (m.find()) {
            String key = m.group(1).trim();
            String fallback = m.group(2) == null ? null : m.group(2).trim();

            String replacement = seen.add(key) ? cssVariables.get(key) : null;

            if (isBlank(replacement)) {
                replacement = fallback;
            }

            if (isBlank(replacement)) {
                replacement = "";
            }

            // String.replace swaps every occurrence of the exact matched text at once, so
            // identical references in one value are all resolved by the first lookup.
            result = result.replace(m.group(0), replacement);
            m = p.matcher(result);
        }

        return normalizeColor(result);
    }

    /**
     * Distinct non-blank text colours, in first-seen order.
     */
    public static Set<String> extractTextColors(List<CssColorInfo> infos) {
        Set<String> set = new LinkedHashSet<>();
        for (CssColorInfo info : infos) {
            if (!isBlank(info.getTextColor())) {
                set.add(info.getTextColor());
            }
        }
        return set;
    }

    /**
     * Same as extractTextColors, but for background colours.
     */
    public static Set<String> extractBackgroundColors(List<CssColorInfo> infos) {
        Set<String> set = new LinkedHashSet<>();
        for (CssColorInfo info : infos) {
            if (!isBlank(info.getBackgroundColor())) {
                set.add(info.getBackgroundColor());
            }
        }
        return set;
    }

    /**
     * Returns the value of the first declaration of propertyName, matched case-insensitively, or
     * null. The (?<!-)\b guard stops 'color' from matching inside background-color or --color. The
     * value runs to the next ';' or to the end of the body.
     */
    private static String extractProperty(String body, String propertyName) {
        Pattern p = Pattern.compile("(?i)(?<!-)\\b" + Pattern.quote(propertyName) + "\\s*:\\s*([^;]+);?");
        Matcher m = p.matcher(body);
        if (m.find()) {
            return m.group(1).trim();
        }
        return null;
    }

    /**
     * Picks one colour token out of a background shorthand by trying hex, then rgb()/rgba(), then
     * hsl()/hsla(), then a fixed list of named colours. The first kind found wins, even if a token
     * of another kind appears earlier in the text. Returns null when nothing matches, as for
     * 'url(a.png) no-repeat'.
     */
    private static String extractColorFromBackground(String backgroundValue) {
        if (isBlank(backgroundValue)) {
            return null;
        }

        // Accepts 3 to 8 hex digits, which covers #rgb, #rgba, #rrggbb and #rrggbbaa.
        Matcher hex = Pattern.compile("#[0-9a-fA-F]{3,8}").matcher(backgroundValue);
        if (hex.find()) {
            return hex.group();
        }

        Matcher rgb = Pattern.compile("rgba?\\s*\\([^\\)]*\\)", Pattern.CASE_INSENSITIVE).matcher(backgroundValue);
        if (rgb.find()) {
            return rgb.group();
        }

        Matcher hsl = Pattern.compile("hsla?\\s*\\([^\\)]*\\)", Pattern.CASE_INSENSITIVE).matcher(backgroundValue);
        if (hsl.find()) {
            return hsl.group();
        }

        Matcher named = Pattern.compile(
            "\\b(white|black|red|green|blue|gray|grey|yellow|navy|silver|maroon|purple|lime|olive|teal|aqua|fuchsia|orange|transparent)\\b",
            Pattern.CASE_INSENSITIVE
        ).matcher(backgroundValue);

        if (named.find()) {
            return named.group();
        }

        return null;
    }

    /**
     * Trims the value and collapses whitespace runs to one space, so 'rgb( 0,  0, 0 )' becomes
     * 'rgb( 0, 0, 0 )'; null passes through unchanged.
     */
    private static String normalizeColor(String color) {
        if (color == null) {
            return null;
        }

        return color.trim().replaceAll("\\s+", " ");
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Checks each comma-separated part of the selector using only its rightmost compound selector,
     * after pseudo-classes are removed. For 'ul > li.note:hover, h2', the first part reduces to
     * 'li.note', and it passes if the page has any <li> tag.
     */
    private static boolean isSelectorUsedInXhtml(String selector, String xhtml) {
        if (isBlank(selector)) {
            return false;
        }

        String[] selectors = selector.split(",");

        for (String s : selectors) {
            s = s.trim();

            if (s.isEmpty()) {
                continue;
            }

            // Removes :hover, ::before, :nth-child(2n) and the like, so that only element, class
            // and id parts remain.
            s = s.replaceAll(":{1,2}[a-zA-Z0-9_-]+(\\([^)]*\\))?", "");

            // Splits on whitespace and on the >, + and ~ combinators; split drops trailing empty
            // strings, so the last element is the rightmost compound.
            String[] parts = s.split("\\s+|>|\\+|~");
            String last = parts[parts.length - 1].trim();

            if (last.isEmpty()) {
                continue;
            }

            if (last.startsWith(".")) {
                String cls = last.substring(1).replaceAll("[^a-zA-Z0-9_-]", "");
                if (!cls.isBlank() && hasClass(xhtml, cls)) {
                    return true;
                }
            } else if (last.startsWith("#")) {
                String id = last.substring(1).replaceAll("[^a-zA-Z0-9_-]", "");
                if (!id.isBlank() && hasId(xhtml, id)) {
                    return true;
                }
            } else {
                // Class and id suffixes are cut off, so li.note or p#x is first tested by its tag
                // alone.
                String tag = last.replaceAll("[#\\.][a-zA-Z0-9_-]+", "");
                tag = tag.replaceAll("[^a-zA-Z0-9_-]", "");

                if (!tag.isBlank() && hasTag(xhtml, tag)) {
                    return true;
                }

                Matcher tagId = Pattern.compile("^([a-zA-Z0-9_-]+)#([a-zA-Z0-9_-]+)$").matcher(last);
                if (tagId.find()) {
                    String t = tagId.group(1);
                    String id = tagId.group(2);
                    if (hasTag(xhtml, t) && hasId(xhtml, id)) {
                        return true;
                    }
                }

                Matcher tagClass = Pattern.compile("^([a-zA-Z0-9_-]+)\\.([a-zA-Z0-9_-]+)$").matcher(last);
                if (tagClass.find()) {
                    String t = tagClass.group(1);
                    String cls = tagClass.group(2);
                    if (hasTag(xhtml, t) && hasClass(xhtml, cls)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Matches the class name as a whole token inside a class attribute, bounded by a quote or
     * whitespace on each side, so 'note' matches class="box note" but not class="notes".
     */
    private static boolean hasClass(String xhtml, String className) {
        Pattern p = Pattern.compile(
            "(?is)\\bclass\\s*=\\s*['\"][^'\"]*(?<=['\"\\s])" + Pattern.quote(className) + "(?=['\"\\s])[^'\"]*['\"]"
        );
        return p.matcher(xhtml).find();
    }

    private static boolean hasId(String xhtml, String id) {
        // The id must be the entire attribute value.
        Pattern p = Pattern.compile("(?is)\\bid\\s*=\\s*['\"]" + Pattern.quote(id) + "['\"]");
        return p.matcher(xhtml).find();
    }

    private static boolean hasTag(String xhtml, String tag) {
        // The \b after the tag keeps 'p' from matching <pre> or <param>.
        Pattern p = Pattern.compile("(?is)<\\s*" + Pattern.quote(tag) + "\\b");
        return p.matcher(xhtml).find();
    }
    
    /**
     * CSS에서 기본 배경색을 추출한다.
     *
     * 우선순위:
     * 1) body { background-color / background }
     * 2) :root { background-color / --background-color }
     * 3) 없으면 하얀색
     */
    public static String extractDefaultBackgroundColor(File cssFile) throws IOException {
        String css = Files.readString(cssFile.toPath(), StandardCharsets.UTF_8);

        css = css.replaceAll("(?s)/\\*.*?\\*/", "");

        Map<String, String> cssVariables = extractCssVariables(css);

        // Only a rule whose whole selector is exactly 'body', at the start of the text or right
        // after '}' or ';', is read; 'html, body {' and 'div body {' are not.
        String bodyBlock = extractBlockBody(css, "body");

        if (!isBlank(bodyBlock)) {
            String bg = extractProperty(bodyBlock, "background-color");

            if (isBlank(bg)) {
                bg = extractColorFromBackground(extractProperty(bodyBlock, "background"));
            }

            // Keywords such as inherit resolve to null here, so the search moves on to :root.
            bg = resolveCssColor(bg, cssVariables, null);

            if (!isBlank(bg)) {
                return bg;
            }
        }

        String rootBlock = extractBlockBody(css, ":root");

        if (!isBlank(rootBlock)) {
            String bg = extractProperty(rootBlock, "background-color");

            if (isBlank(bg)) {
                bg = extractProperty(rootBlock, "--background-color");
            }

            bg = resolveCssColor(bg, cssVariables, null);

            if (!isBlank(bg)) {
                return bg;
            }
        }

        return DEFAULT_BACKGROUND_COLOR;
    }

    /**
     * Returns the trimmed body of the first block for the selector, or null. Without the multiline
     * flag, '^' matches only at the start of the whole text.
     */
    private static String extractBlockBody(String css, String selectorName) {
        Pattern p = Pattern.compile(
            "(?is)(^|[};])\\s*" + Pattern.quote(selectorName) + "\\s*\\{([^}]*)\\}"
        );

        Matcher m = p.matcher(css);
        if (m.find()) {
            return m.group(2).trim();
        }

        return null;
    }
}
