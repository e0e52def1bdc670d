/*
 * Attaches a part listener once the application reports that startup is complete. The listener
 * prints each part's element ID on activation, deactivation, bring-to-top, becoming visible and
 * hiding. The listener goes on the part service of the window selected at that moment, not on the
 * injected service.
 */
package kr.co.galnetra.epub.solution.lifecycle;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.IPartListener;

public class PartEventWireup {

	/**
	 * Overwritten inside the startup handler with the window's service; the injected value is not
	 * the one the listener goes on.
	 */
	@Inject EPartService partService;
	@Inject EModelService modelService;
	@Inject MApplication application;
	@Inject IEventBroker eventBroker;

	@PostConstruct
	public void init() {
		// 파트 리스너는 창(window)의 파트 서비스에만 붙일 수 있어서, 창이 뜬 뒤에 붙인다
		eventBroker.subscribe(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE, event -> {
		// Assumes a window is selected when startup completes; its context supplies the
		// window-level EPartService.
		partService = application.getSelectedElement().getContext().get(EPartService.class);
		partService.addPartListener(new IPartListener() {
			@Override public void partActivated(MPart part) {
				System.out.println("Activated: " + part.getElementId());
			}
			@Override public void partBroughtToTop(MPart part) {
				System.out.println("BroughtToTop: " + part.getElementId());
			}
			@Override public void partDeactivated(MPart part) {
				System.out.println("Deactivated: " + part.getElementId());
			}
			@Override public void partHidden(MPart part) {
				System.out.println("Hidden: " + part.getElementId());
			}
			@Override public void partVisible(MPart part) {
				System.out.println("Visible: " + part.getElementId());
			}
		});
		});
	}
}
