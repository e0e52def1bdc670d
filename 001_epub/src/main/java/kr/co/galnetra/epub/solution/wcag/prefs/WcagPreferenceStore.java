/*
 * Reads WCAG settings from an instance-scope preference node. Each getter fetches the node anew
 * and falls back to a default when the key is unset.
 */
package kr.co.galnetra.epub.solution.wcag.prefs;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

// WCAG 검사 프리셋과 PDF 보고서 옵션 (환경설정 노드 kr.co.galnetra.epub.solution/wcag)
public class WcagPreferenceStore {
    public static final String NODE = "kr.co.galnetra.epub.solution/wcag";

    public static final String KEY_PRESET = "preset";                   // WcagPreset 이름: KPF | KYOBO | KDP | CUSTOM
    public static final String KEY_INCLUDE_PASS = "includePassInPdf";
    public static final String KEY_MAX_ISSUES = "maxIssuesInPdf";      // 0 이하: 보고서 기본값

    private static IEclipsePreferences node() {
        return InstanceScope.INSTANCE.getNode(NODE);
    }

    public static String getPresetId() {
        // Defaults to KPF when no preset is stored.
        return node().get(KEY_PRESET, "KPF");
    }

    public static boolean includePassInPdf() {
        // Passed checks stay out of the PDF unless this key is set to true.
        return node().getBoolean(KEY_INCLUDE_PASS, false);
    }

    public static int maxIssuesInPdf() {
        // Returns 0 when the key is unset or unparsable, which counts as the report default.
        return node().getInt(KEY_MAX_ISSUES, 0);
    }
}
