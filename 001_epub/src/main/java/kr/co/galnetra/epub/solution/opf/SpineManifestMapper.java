/*
 * Writes a manifest id into each spine row by looking up the row's href in an href-to-id map. Each
 * lookup tries an exact match, then the normalized href, then a case-insensitive match on
 * normalized keys. MissingPolicy decides whether an unmatched href is skipped or throws, and
 * fillIdref returns how many rows received an id.
 */
package kr.co.galnetra.epub.solution.opf;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SpineManifestMapper {

    public enum MissingPolicy {
        SKIP,
        THROW
    }

    private SpineManifestMapper() {}

    public static int fillIdref(List<SpineRow> rows,
                                Map<String, String> hrefToId,
                                MissingPolicy policy) {
        // With no rows, 0 is returned before the policy is checked, so THROW cannot fire here.
        if (rows == null || rows.isEmpty()) return 0;
        if (hrefToId == null || hrefToId.isEmpty()) {
            if (policy == MissingPolicy.THROW) {
                throw new IllegalStateException("manifest hrefToId map is empty");
            }
            return 0;
        }

        int ok = 0;

        for (SpineRow r : rows) {
            // Null rows and rows with a blank href are skipped even under THROW and are not
            // counted.
            if (r == null) continue;

            final String href = r.getHref();
            if (href == null || href.isBlank()) continue;

            String id = hrefToId.get(href);

            // Only the lookup key is normalized here: "./OEBPS/Text/ch1.xhtml" becomes
            // "Text/ch1.xhtml" and matches only if the map holds that exact key.
            if (id == null) {
                String normalized = normalizeHref(href);
                id = hrefToId.get(normalized);
            }

            // Scans every map entry for each row; when two keys differ only in case, map iteration
            // order decides which id wins.
            if (id == null) {
                id = findCaseInsensitive(hrefToId, href);
            }

            // A blank id counts as a miss and goes on to the policy check.
            if (id != null && !id.isBlank()) {
                r.setIdref(id);
                ok++;
                continue;
            }

            // Rows handled before the throw keep the idref already written.
            if (policy == MissingPolicy.THROW) {
                throw new IllegalStateException("manifest에 해당 href가 없습니다: " + href);
            }
        }
        return ok;
    }

    // ---- 내부 유틸 ----

    /**
     * 경로 정규화: "./", "OEBPS/", "/" 접두사를 차례로 제거.
     */
    private static String normalizeHref(String href) {
        String h = href.trim();
        // Each prefix is removed at most once, in this order, so "/OEBPS/x" becomes "OEBPS/x"
        // rather than "x".
        if (h.startsWith("./")) {
            h = h.substring(2);
        }
        if (h.startsWith("OEBPS/")) {
            h = h.substring("OEBPS/".length());
        }
        if (h.startsWith("/")) {
            h = h.substring(1);
        }
        return h;
    }

    /**
     * 정규화된 경로끼리 대소문자 무시 비교
     */
    private static String findCaseInsensitive(Map<String, String> map, String key) {
        final String target = normalizeHref(key).toLowerCase(Locale.ROOT);
        for (Map.Entry<String, String> e : map.entrySet()) {
            final String k = e.getKey();
            if (k == null) continue;
            if (normalizeHref(k).toLowerCase(Locale.ROOT).equals(target)) {
                return e.getValue();
            }
        }
        return null;
    }
}
