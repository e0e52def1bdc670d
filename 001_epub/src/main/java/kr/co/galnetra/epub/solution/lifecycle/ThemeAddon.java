/*
 * Switches to the e4 dark theme once startup completes, and drops its event subscription when the
 * addon is destroyed.
 */
package kr.co.galnetra.epub.solution.lifecycle;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.osgi.service.event.EventHandler;

public class ThemeAddon {
	@Inject IEventBroker broker;
	@Inject @Optional IThemeEngine engine;

	private EventHandler handler;

	@PostConstruct
	void init() {
		// The handler is kept in a field so dispose can unsubscribe that same handler; it does
		// nothing when no theme engine was injected.
		handler = event -> {
			if (engine != null) {
				engine.setTheme("org.eclipse.e4.ui.css.theme.e4_dark", true);
			}
		};
		broker.subscribe(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE, handler);
	}

	@PreDestroy
	void dispose() {
		// handler is still null if init never ran, and then there is nothing to unsubscribe.
		if (handler != null) broker.unsubscribe(handler);
	}
}
