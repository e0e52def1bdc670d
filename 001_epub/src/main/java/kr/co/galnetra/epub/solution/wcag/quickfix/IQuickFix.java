package kr.co.galnetra.epub.solution.wcag.quickfix;

import java.util.Optional;

import kr.co.galnetra.epub.solution.wcag.model.WcagIssue;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * isApplicable decides whether a fix is offered; apply writes files and is expected to back them
 * up first.
 */
public interface IQuickFix {
	String getLabel();

	/** 보이는지 여부 */
	boolean isApplicable(WcagIssue issue);

	/** 사용자 입력이 필요한 경우 */
	default Optional<QuickFixPrompt> getPrompt(WcagIssue issue) {
		return Optional.empty();
	}

	/** 실제 변경 수행 (백업 포함) */
	void apply(IProject project, WcagIssue issue, QuickFixContext ctx, IProgressMonitor monitor) throws Exception;
}
