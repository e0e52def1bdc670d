/*
 * Plain data holder with metadata strings, manifest items indexed two ways, and spine idrefs in
 * their file order.
 */
package kr.co.galnetra.epub.solution.wcag.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// content.opf 파싱 결과 (OpfParser 가 채운다)
public class OpfModel {

    public static class ManifestItem {
        public String href;
        public String mediaType;
        public String properties;
    }

    public String title;
    public String language;
    public String identifier;
    /**
     * Both maps hold the same ManifestItem objects in manifest order. A repeated id or href
     * replaces the earlier value.
     */
    public final Map<String, ManifestItem> manifestById = new LinkedHashMap<>();
    public final Map<String, ManifestItem> manifestByHref = new LinkedHashMap<>();
    public final List<String> spineIdrefs = new ArrayList<>();
}
