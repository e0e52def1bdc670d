/*
 * Switches the UI language to a locale fixed by each subclass: it sets the JVM language
 * properties, stores the locale in instance preferences, and restarts the workbench.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.util.Locale;

import jakarta.inject.Inject;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.swt.widgets.Display;
import org.osgi.service.prefs.Preferences;

public class SetLanguageHandler extends AbstractHandler {
	private final Locale locale;
	@Inject @Optional // e4 IWorkbench 는 핸들러를 만든 뒤에 문맥에 들어온다
	private IWorkbench workbench;

	public SetLanguageHandler(Locale locale) {
		this.locale = locale;
	}

	@Execute
	@Override
	public Object execute(@Optional ExecutionEvent event) throws ExecutionException {
		System.setProperty("user.language", locale.getLanguage());
		System.setProperty("user.country", locale.getCountry());
		// Deferred to the UI thread so the restart runs after execute has returned.
		Display.getDefault().asyncExec(() -> {
			try {
				// 다시 시작한 프로그램도 이 언어로: 시작 명령(gomsbook.sh start)이 이 값을 osgi.nl 로 넘긴다
				Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
				// locale.toString() gives "en" or "ko" for the two subclasses.
				prefs.put("language", locale.toString());
				// flush writes the value to the backing store before the restart, so it survives
				// the restart.
				prefs.flush();
				workbench.restart();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		return null;
	}
}
