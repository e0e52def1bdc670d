package kr.co.galnetra.epub.solution.handlers;

import java.util.Locale;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class SetLanguageHandler extends AbstractHandler {
	private final Locale locale;

	public SetLanguageHandler(Locale locale) {
		this.locale = locale;
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		System.setProperty("user.language", locale.getLanguage());
		System.setProperty("user.country", locale.getCountry());
		Display.getDefault().asyncExec(() -> {
			try {
				PlatformUI.getWorkbench().restart();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		return null;
	}
}
