/*
 * Checks each img in an XHTML document for two things. A missing or blank alt is reported as a
 * failure with severity 100. For an image inside a figure, a missing or empty figcaption is
 * reported as a warning with severity 50. Each image can therefore add zero, one or two issues.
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

public class RuleImgAltAndCaption implements WcagRule {

    @Override public String id() { return "IMG_ALT_CAPTION"; }
    @Override public int checksPerFileHint() { return 2; } // img 존재하면 2개

    @Override
    public void checkXhtml(WcagContext ctx, IFile xhtml, Document doc, List<WcagIssue> out) {
        Elements imgs = doc.select("img");

        for (Element img : imgs) {
            // 1) alt 필수
            String alt = img.hasAttr("alt") ? img.attr("alt").trim() : "";
            // An absent alt and alt="" both trim to empty and are reported here, so images with an
            // intentionally empty alt are flagged too.
            if (alt.isEmpty()) {
                out.add(issue(xhtml, img, WcagIssue.Status.FAIL, 100, "이미지",
                        "WCAG 1.1.1", "대체 텍스트(alt) 누락",
                        "img 요소에 alt를 추가하세요. 예) alt='장면 설명'"));
            }

            // 2) caption: figure 안의 이미지면 figcaption 권장
            Element figure = img.closest("figure");
            // closest starts at the img itself and walks up its ancestors, so only the nearest
            // enclosing figure is considered.
            if (figure != null) {
                // selectFirst searches all descendants of the figure, so a figcaption inside a
                // nested figure also satisfies this check.
                Element cap = figure.selectFirst("figcaption");
                if (cap == null || cap.text().trim().isEmpty()) {
                    out.add(issue(xhtml, img, WcagIssue.Status.WARN, 50, "이미지",
                            "WCAG 1.1.1", "figure 캡션(figcaption) 권장",
                            "figure 사용 시 figcaption으로 추가 설명을 제공하면 접근성 품질이 향상됩니다."));
                }
            }
        }
    }

    private WcagIssue issue(IFile file, Element el, WcagIssue.Status st, int sev, String cat, String code, String sum, String guide) {
        WcagIssue i = new WcagIssue();
        i.status = st;
        i.severity = sev;
        i.category = cat;
        i.wcagCode = code;
        i.summary = sum;
        i.file = file.getProjectRelativePath().toString().replace("\\", "/");
        i.target = IssueHints.target(el);
        i.anchorId = IssueHints.anchorId(el);
        // The snippet shows the enclosing figure when there is one, so the caption context is
        // visible; target and anchorId still point at the img itself.
        Element ref = (el.closest("figure") != null) ? el.closest("figure") : el;
        i.snippet = IssueHints.snippet(ref, 90);
        i.guide = guide;
        return i;
    }
}
