package kr.co.galnetra.epub.solution.handlers;

import kr.co.galnetra.epub.solution.wizard.UninstallWizard;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/** 프로그램 제거 마법사(UninstallWizard)를 연다: install.log 에 적힌 파일을 지운다. */
public class UninstallHandler {
	@Execute
	public void execute(Shell shell) {
		new WizardDialog(shell, new UninstallWizard()).open();
	}
}
