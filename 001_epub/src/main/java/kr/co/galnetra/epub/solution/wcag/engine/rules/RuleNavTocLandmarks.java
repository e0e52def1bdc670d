/*
 * Checks the EPUB navigation document at project level. If the resolver finds no nav file, the
 * rule reports one failure against the OPF and stops. Otherwise it parses the nav file through the
 * shared context cache and warns when no nav element has epub:type toc, and again when none has
 * epub:type landmarks. A run therefore yields at most two issues from this rule.
 */
package kr.co.galnetra.epub.solution.wcag.engine.rules;

import java.util.List;

import kr.co.galnetra.epub.solution.wcag.engine.WcagContext;
import kr.co.galnetra.epub.solution.wcag.engine.WcagRule;
import kr.co.galnetra.epub.solution.wcag.model.WcagIssue;

import org.eclipse.core.resources.IFile;
import org.jsoup.nodes.Document;

public class RuleNavTocLandmarks implements WcagRule {

    @Override public String id() { return "NAV_TOC_LANDMARKS"; }
    @Override public int checksPerFileHint() { return 0; } // 파일 단위에서 하지 않음

    @Override
    public void checkProject(WcagContext ctx, List<WcagIssue> out) throws Exception {
        // A null result is the only signal this rule uses for a missing nav entry.
        IFile navFile = ctx.resolver.resolveNavFile(ctx.opf);

        if (navFile == null) {
            out.add(globalFail(
                    "네비게이션",
                    "WCAG 2.4.5",
                    "manifest에 properties=\"nav\" 항목이 없습니다.",
                    ctx.opfFile.getProjectRelativePath().toString().replace("\\", "/"),
                    "nav.xhtml item을 추가하고 properties=\"nav\"를 설정하세요."
            ));
            // Without this return, getOrParseXhtml would be called with a null file.
            return;
        }

        // Parsing through the context reuses the same Document if the nav file is also among the
        // XHTML files checked later.
        Document doc = ctx.getOrParseXhtml(navFile);

        // TOC 체크
        if (doc.selectFirst("nav[epub\\:type=toc], nav[epub:type=toc]") == null) {
            // The selector requires an attribute named epub:type whose whole value is toc, so a
            // space-separated value such as "toc x" would not match.
            out.add(fileWarn(navFile,
                    "네비게이션",
                    "WCAG 2.4.5",
                    "nav.xhtml의 toc(nav epub:type='toc') 확인 필요",
                    "nav",
                    "nav.xhtml에 doc-toc 구성을 확인하세요."
            ));
        }

        // landmarks 체크
        if (doc.selectFirst("nav[epub\\:type=landmarks], nav[epub:type=landmarks]") == null) {
            // Same lookup for landmarks; its absence is only a warning, while a missing nav entry
            // is a failure.
            out.add(fileWarn(navFile,
                    "네비게이션",
                    "WCAG 1.3.1",
                    "landmarks nav 권장",
                    "nav",
                    "landmarks 섹션을 제공하면 접근성 품질이 향상됩니다."
            ));
        }
    }

    private WcagIssue globalFail(String cat, String code, String sum, String file, String guide) {
        WcagIssue i = new WcagIssue();
        i.status = WcagIssue.Status.FAIL;
        i.severity = 100;
        i.category = cat;
        i.wcagCode = code;
        i.summary = sum;
        i.file = file;           // 프로젝트 기준 파일: 예) "content.opf"
        // The target is an empty string, so dedup keys for this failure depend only on file, code
        // and summary.
        i.target = "";
        i.guide = guide;
        return i;
    }
    /**
     * Unlike the issue builders in the other rules, neither this helper nor globalFail sets
     * anchorId or snippet.
     */
    private WcagIssue fileWarn(IFile file, String cat, String code, String sum, String target, String guide) {
        WcagIssue i = new WcagIssue();
        i.status = WcagIssue.Status.WARN;
        i.severity = 50;
        i.category = cat;
        i.wcagCode = code;
        i.summary = sum;
        i.file = file.getProjectRelativePath().toString().replace("\\", "/");
        i.target = target;
        i.guide = guide;
        return i;
    }
}
