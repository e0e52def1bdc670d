package kr.co.galnetra.epub.solution.wcag.xhtml;

import org.jsoup.nodes.Element;

public class IssueHints {

    /** Trimmed element id, or null when missing. */
    public static String anchorId(Element el) {
        if (el == null) return null;

        String id = el.id();
        return (id != null && !id.isBlank()) ? id.trim() : null;
    }

    /** How we will locate the node later (id first). */
    public static String target(Element el) {
        String id = anchorId(el);
        if (id != null) return "#" + id;
        return el != null ? el.tagName() : "";
    }

    /** Short snippet for tooltips/panels. */
    public static String snippet(Element el, int maxChars) {
        if (el == null) return "";
        String t = el.text();
        // With no text of its own, the element falls back to its parent's text, so empty elements
        // still get some context.
        if (t == null || t.isBlank()) {
            Element p = el.parent();
            if (p != null) t = p.text();
        }
        if (t == null) t = "";
        t = t.replaceAll("\\s+", " ").trim();
        // The cut keeps exactly maxChars characters and then adds "...", e.g. maxChars 10 on a
        // 25-character text gives 13 characters.
        if (t.length() <= maxChars) return t;
        return t.substring(0, maxChars) + "...";
    }
}
