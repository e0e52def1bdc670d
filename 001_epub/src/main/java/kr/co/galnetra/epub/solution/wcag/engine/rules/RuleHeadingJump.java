/*
 * Flags the first point in an XHTML document where a heading's level rises by more than one over
 * the heading just before it, giving at most one warning per file.
 */
package kr.co.galnetra.epub.solution.wcag.engine.rules;

import java.util.List;

import kr.co.galnetra.epub.solution.wcag.engine.WcagContext;
import kr.co.galnetra.epub.solution.wcag.engine.WcagRule;
import kr.co.galnetra.epub.solution.wcag.model.WcagIssue;
import kr.co.galnetra.epub.solution.wcag.xhtml.IssueHints;

import org.eclipse.core.resources.IFile;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RuleHeadingJump implements WcagRule {

    @Override public String id() { return "HEADING_JUMP"; }
    @Override public int checksPerFileHint() { return 1; }

    @Override
    public void checkXhtml(WcagContext ctx, IFile xhtml, Document doc, List<WcagIssue> out) {
        // jsoup returns the matches of a grouped selector in document order, so headings are
        // compared as they appear in the page.
        Elements heads = doc.select("h1,h2,h3,h4,h5,h6");

        // Zero means no heading has been seen yet, so the first heading may be any level.
        int prev = 0;
        for (Element h : heads) {
            // The selector only yields h1 to h6, so the digit after "h" parses to a value from 1
            // to 6.
            int cur = Integer.parseInt(h.tagName().substring(1));
            // Only upward jumps count: h2 followed by h4 is flagged (4 > 2 + 1), while h4 followed
            // by h2, or h2 followed by h3, is not.
            if (prev != 0 && cur > prev + 1) {
                out.add(issue(xhtml, h, prev, cur));
                break; // 규칙 자체의 1회 탐지 (집계는 0~1이면 됨)
            }
            prev = cur;
        }
    }

    private WcagIssue issue(IFile file, Element el, int prev, int cur) {
        WcagIssue i = new WcagIssue();
        i.status = WcagIssue.Status.WARN;
        i.severity = 50;
        i.category = "구조";
        i.wcagCode = "WCAG 1.3.1";
        i.summary = "헤딩 레벨 점프(h" + prev + "→h" + cur + ")";
        i.file = file.getProjectRelativePath().toString().replace("\\", "/");
        i.target = IssueHints.target(el);
        i.anchorId = IssueHints.anchorId(el);
        i.snippet = IssueHints.snippet(el, 80);
        i.guide = "중간 헤딩을 추가하거나 레벨을 순차적으로 조정하세요.";
        return i;
    }
}
