/*
 * Scans every manifest item in the parsed OPF and reports a failure for each item whose media-type
 * is image/jpg. The issue is attached to the OPF file, with the item's href as its target. The
 * rule works only at project level.
 */
package kr.co.galnetra.epub.solution.wcag.engine.rules;

import java.util.List;

import kr.co.galnetra.epub.solution.wcag.engine.WcagContext;
import kr.co.galnetra.epub.solution.wcag.engine.WcagRule;
import kr.co.galnetra.epub.solution.wcag.model.OpfModel;
import kr.co.galnetra.epub.solution.wcag.model.WcagIssue;

public class RuleManifestImageMediaType implements WcagRule {

    @Override public String id() { return "MANIFEST_MEDIA_TYPE"; }
    @Override public int checksPerFileHint() { return 0; } // 프로젝트 단위라서 0

	@Override
	public void checkProject(WcagContext ctx, List<WcagIssue> out) {
        for (OpfModel.ManifestItem it : ctx.opf.manifestById.values()) {
            if (it.mediaType == null) continue;
            // Only the exact value image/jpg, compared case-insensitively, is flagged; other image
            // types and items without a media-type pass.
            if ("image/jpg".equalsIgnoreCase(it.mediaType)) {
            	out.add(globalFail("리소스","EPUB","이미지 media-type 비표준(image/jpg)"
                        ,ctx.opfFile.getProjectRelativePath().toString().replace("\\", "/")
                        ,it.href,"content.opf에서 image/jpg를 image/jpeg로 수정하세요."));
            }
        }
	}
	/**
	 * Builds a failure with severity 100; anchorId and snippet are not assigned here.
	 */
	private WcagIssue globalFail(String cat, String code, String sum, String file, String target, String guide) {
        WcagIssue i = new WcagIssue();
        i.status = WcagIssue.Status.FAIL;
        i.severity = 100;
        i.category = cat;
        i.wcagCode = code;
        i.summary = sum;
        i.file = file;           // 프로젝트 기준 파일: 예) "content.opf"
        i.target = target;       // 예: manifest item href
        i.guide = guide;
        return i;
    }
}
