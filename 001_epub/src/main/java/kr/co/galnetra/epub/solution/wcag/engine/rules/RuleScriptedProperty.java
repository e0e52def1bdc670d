/*
 * For each XHTML document that contains a script element or an onclick, onload, onchange or
 * onsubmit attribute, looks up the file's manifest item and fails if its properties lack scripted.
 * The lookup first tries the resolver's href, then that href with a leading "./" added or removed,
 * then the first manifest href ending with the file name. If every lookup fails, the rule only
 * warns that no item matched.
 */
package kr.co.galnetra.epub.solution.wcag.engine.rules;

import java.util.List;

import kr.co.galnetra.epub.solution.wcag.engine.WcagContext;
import kr.co.galnetra.epub.solution.wcag.engine.WcagRule;
import kr.co.galnetra.epub.solution.wcag.model.OpfModel;
import kr.co.galnetra.epub.solution.wcag.model.WcagIssue;

import org.eclipse.core.resources.IFile;
import org.jsoup.nodes.Document;

public class RuleScriptedProperty implements WcagRule {

	@Override public String id() { return "SCRIPTED"; }
	@Override public int checksPerFileHint() { return 1; }

	@Override
	public void checkXhtml(WcagContext ctx, IFile xhtml, Document doc, List<WcagIssue> out) {
		// Files without scripts produce no issue and skip the manifest lookup.
		if (!hasScript(doc)) return;
		
		// The resolver's href form of the file is looked up directly as a manifestByHref key.
		String href = ctx.resolver.toHrefFromFile(xhtml);
		OpfModel.ManifestItem mi = findByHref(ctx.opf,href);
		
		// fallback: href 형태가 어긋났으면 파일명으로라도 찾기
		if ( mi == null ) mi = findByEndsWith( ctx.opf, xhtml.getName());
		// With no manifest item the properties cannot be read, so the rule warns and stops instead
		// of failing.
		if ( mi == null ) {
			out.add(issueWarn(xhtml,"스크립트","EPUB 3","스크립트 사용 감지(Manifest 매칭 실패)","script"
						,"manifest에 해당 XHTML이 등록되어 있는지 확인하세요."));
			return;
		}
		
		// A null properties value counts as empty and therefore fails.
		String props = ( mi.properties == null ) ? "" : mi.properties;
		// contains is a substring test, so scripted anywhere in the value, e.g. "scripted svg",
		// passes.
		if ( !props.contains("scripted")) {
			out.add(issueFail(xhtml, "스크립트", "EPUB 3"
				,"스크립트 사용 시 OPF properties='scripted' 누락","script"
				,"content.opf의 해당 item에 properties=\"scripted\"를 반영하세요."));
		}
	}
	private boolean hasScript(Document doc) {
		if (doc.selectFirst("script") != null) return true;
		// Only these four inline handler attributes are checked; other on* attributes do not
		// count.
		if (doc.selectFirst("[onclick],[onload],[onchange],[onsubmit]") != null) return true;
		return false;
	}
    private OpfModel.ManifestItem findByHref(OpfModel opf, String href) {
        if (opf == null || href == null) return null;
        OpfModel.ManifestItem it = opf.manifestByHref.get(href);
        if (it != null) return it;

        // Example: "text/ch1.xhtml" also tries "./text/ch1.xhtml", and "./text/ch1.xhtml" also
        // tries "text/ch1.xhtml".
        String alt = href.startsWith("./") ? href.substring(2) : ("./" + href);
        return opf.manifestByHref.get(alt);
    }
    private OpfModel.ManifestItem findByEndsWith(OpfModel opf, String fileName) {
        if (opf == null || fileName == null) return null;
        for (OpfModel.ManifestItem it : opf.manifestById.values()) {
            // Returns the first item, in manifestById iteration order, whose href ends with the
            // name; for example, "ch1.xhtml" matches "text/ch1.xhtml".
            if (it.href != null && it.href.endsWith(fileName)) return it;
        }
        return null;
    }
    private WcagIssue issueFail(IFile file, String cat, String code, String sum, String target, String guide) {
        return base(file, WcagIssue.Status.FAIL, 100, cat, code, sum, target, guide);
    }

    private WcagIssue issueWarn(IFile file, String cat, String code, String sum, String target, String guide) {
        return base(file, WcagIssue.Status.WARN, 50, cat, code, sum, target, guide);
    }

    /**
     * The snippet is always empty and anchorId is not set, so these issues point only at the file
     * and the "script" target.
     */
    private WcagIssue base(IFile file, WcagIssue.Status st, int sev, String cat, String code, String sum, String target, String guide) {
        WcagIssue i = new WcagIssue();
        i.status = st;
        i.severity = sev;
        i.category = cat;
        i.wcagCode = code;
        i.summary = sum;
        i.file = file.getProjectRelativePath().toString().replace("\\", "/");
        i.target = target;
        i.snippet = "";
        i.guide = guide;
        return i;
    }
}
