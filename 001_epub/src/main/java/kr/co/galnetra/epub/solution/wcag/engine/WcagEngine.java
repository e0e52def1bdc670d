/*
 * Runs a list of rules over one EPUB project in two passes: first each rule's project-level check,
 * then, for each XHTML file, each rule's file-level check on the document obtained through the
 * context cache. All rules append to one shared issue list, which is deduplicated before it is
 * returned. An exception from parsing or from any rule aborts the whole run.
 */
package kr.co.galnetra.epub.solution.wcag.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.co.galnetra.epub.solution.wcag.model.WcagIssue;

import org.eclipse.core.resources.IFile;
import org.jsoup.nodes.Document;

public class WcagEngine {

    private final List<WcagRule> rules;

    public WcagEngine(List<WcagRule> rules) {
        this.rules = rules;
    }

    public List<WcagIssue> run(WcagContext ctx, List<IFile> xhtmlFiles) throws Exception {
        List<WcagIssue> issues = new ArrayList<WcagIssue>();

        // 프로젝트 단위
        for (WcagRule r : rules) {
            r.checkProject(ctx, issues);
        }

        // 파일 단위
        for (IFile f : xhtmlFiles) {
            Document doc = ctx.getOrParseXhtml(f);
            for (WcagRule r : rules) {
                r.checkXhtml(ctx, f, doc, issues);
            }
        }

        return dedup(issues);
    }

    private List<WcagIssue> dedup(List<WcagIssue> list) {
        // LinkedHashMap keeps issues in the order they were first reported.
        Map<String, WcagIssue> m = new LinkedHashMap<String, WcagIssue>();
        for (WcagIssue i : list) {
            // Issues with equal file, WCAG code, summary and target collapse to the first one
            // reported; null fields count as empty, so a null target and "" merge.
            String key = safe(i.file) + "|" + safe(i.wcagCode) + "|" + safe(i.summary) + "|" + safe(i.target);
            m.putIfAbsent(key, i);
        }
        return new ArrayList<WcagIssue>(m.values());
    }

    private String safe(String s) { return s == null ? "" : s; }

    public int checksPerFileHint() {
        int sum = 0;
        // Negative hints are clamped to zero, so hints 1, 2, 0 and -1 sum to 3.
        for (WcagRule r : rules) sum += Math.max(0, r.checksPerFileHint());
        return sum;
    }
}
