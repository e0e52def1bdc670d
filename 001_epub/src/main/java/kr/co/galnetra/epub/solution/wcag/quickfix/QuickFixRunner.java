/*
 * Runs one chosen quick fix. It builds a context with the parsed OPF when the project has a
 * content.opf, shows an input dialog when the fix asks for a value, and then calls apply with a
 * no-op progress monitor.
 */
package kr.co.galnetra.epub.solution.wcag.quickfix;

import java.util.Optional;

import kr.co.galnetra.epub.solution.wcag.model.WcagIssue;
import kr.co.galnetra.epub.solution.wcag.opf.OpfParser;
import kr.co.galnetra.epub.solution.wcag.opf.OpfPathResolver;
import kr.co.galnetra.epub.solution.wcag.report.EpubResolver;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class QuickFixRunner {
	private final QuickFixRegistry registry;

	public QuickFixRunner(QuickFixRegistry registry) {
		this.registry = registry;
	}

	/**
	 * Must run on the UI thread when the fix has a prompt, because it opens a dialog on the active
	 * workbench window's shell.
	 */
	public void run(IProject project, WcagIssue issue, IQuickFix fix) {
		try {
			QuickFixContext ctx = new QuickFixContext();

			// OPF 컨텍스트 준비 (Nav/OPF 관련 Fix에 유용)
			prepareOpfContext(project, ctx);

			// 사용자 입력 필요 시 UI에서 값 획득
			Optional<QuickFixPrompt> prompt = fix.getPrompt(issue);
			if (prompt.isPresent()) {
				Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				QuickFixPrompt p = prompt.get();
				InputDialog dlg = new InputDialog(shell, p.title, p.message, p.defaultValue, null);
				// Cancelling returns before apply, so no backup or change is written.
				if (dlg.open() != InputDialog.OK)
					return; // 취소
				ctx.userValue = dlg.getValue();
			}

			// A NullProgressMonitor is used, so file operations report no progress and cannot be
			// cancelled from the UI.
			IProgressMonitor monitor = new NullProgressMonitor();
			fix.apply(project, issue, ctx, monitor);

		} catch (Exception e) {
			// Every failure, including a missing file or target, only prints a stack trace; the
			// caller is not told.
			e.printStackTrace();
		}
	}

	/**
	 * When there is no content.opf, opf and resolver stay null. Fixes that need them then throw
	 * inside run and are caught there.
	 */
	private void prepareOpfContext(IProject project, QuickFixContext ctx) throws Exception {
		IFile opfFile = EpubResolver.findContentOpf(project);
		if (opfFile == null)
			return;
		ctx.opf = OpfParser.parse(opfFile);
		ctx.resolver = new OpfPathResolver(project, opfFile);
	}
}
