/*
 * Contract for one check: the engine calls checkProject once per run and checkXhtml once per file.
 * Both default to no-ops, so a rule overrides only the scope it needs and reports by appending to
 * out.
 */
package kr.co.galnetra.epub.solution.wcag.engine;

import java.util.List;

import kr.co.galnetra.epub.solution.wcag.model.WcagIssue;

import org.eclipse.core.resources.IFile;
import org.jsoup.nodes.Document;

public interface WcagRule {
    String id();

    /** 성능 예측용(초기 total 계산) */
    int checksPerFileHint();

    /** 프로젝트 단위 */
    default void checkProject(WcagContext ctx, List<WcagIssue> out) throws Exception {}

    /** 파일 단위(XHTML/nav 포함) */
    default void checkXhtml(WcagContext ctx, IFile xhtml, Document doc, List<WcagIssue> out) throws Exception {}
}
