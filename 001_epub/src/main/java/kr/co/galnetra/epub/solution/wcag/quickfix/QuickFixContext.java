package kr.co.galnetra.epub.solution.wcag.quickfix;

import kr.co.galnetra.epub.solution.wcag.model.OpfModel;
import kr.co.galnetra.epub.solution.wcag.opf.OpfPathResolver;

/**
 * Fields stay null until the runner fills them; opf and resolver stay null when no content.opf is
 * found.
 */
public class QuickFixContext {
	public String userValue; // 사용자가 입력한 값(예: alt)
	public OpfModel opf; // OPF 파싱 결과
	public OpfPathResolver resolver; // 경로 해석기
}
