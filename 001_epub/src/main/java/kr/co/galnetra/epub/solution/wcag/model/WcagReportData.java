/*
 * Holds report metadata in insertion order, pass, warn and fail counts, and the issue list, which
 * can be replaced.
 */
package kr.co.galnetra.epub.solution.wcag.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// WCAG 검사 결과: 도서 메타, 집계, 이슈 목록
public class WcagReportData {

    public static class Summary {
        public int totalChecks;
        public int pass;
        public int warn;
        public int fail;

        // 통과율(%)
        public double passRate() {
            // A zero or negative total gives 0 instead of a division by zero; for example, 45
            // passes of 60 checks give 75.0.
            return totalChecks <= 0 ? 0 : pass * 100.0 / totalChecks;
        }
    }

    public final Map<String, String> meta = new LinkedHashMap<>();
    public final Summary summary = new Summary();
    public List<WcagIssue> issues = new ArrayList<>();
}
