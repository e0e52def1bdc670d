/*
 * Warns when an XHTML document's html element has no lang attribute, or only whitespace in it,
 * giving at most one warning per file.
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

public class RuleHtmlLang implements WcagRule {

    @Override public String id() { return "HTML_LANG"; }
    @Override public int checksPerFileHint() { return 1; }

    @Override
    public void checkXhtml(WcagContext ctx, IFile xhtml, Document doc, List<WcagIssue> out) {
        Element html = doc.selectFirst("html");
        // A document without an html element yields no issue.
        if (html == null) return;

        // jsoup's attr returns an empty string for a missing attribute, so the trim check covers
        // absent, empty and blank values; only lang is read, not xml:lang.
        String lang = html.attr("lang");
        if (lang == null || lang.trim().isEmpty()) {
            out.add(issue(xhtml, "언어", "WCAG 3.1.1", "문서 언어(lang) 누락",
                    "html 태그에 lang을 지정하세요. 예) <html lang='ko'>", html));
        }
    }

    private WcagIssue issue(IFile file, String cat, String code, String sum, String guide, Element el) {
        WcagIssue i = new WcagIssue();
        i.status = WcagIssue.Status.WARN;
        i.severity = 50;
        i.category = cat;
        i.wcagCode = code;
        i.summary = sum;
        i.file = file.getProjectRelativePath().toString().replace("\\", "/");
        // The target is fixed to "html" rather than the IssueHints value, so dedup keys for this
        // rule differ only by file.
        i.target = "html";
        i.anchorId = IssueHints.anchorId(el);
        i.snippet = IssueHints.snippet(el, 80);
        i.guide = guide;
        return i;
    }
}
