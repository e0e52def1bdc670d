package kr.co.galnetra.epub.solution.tests;

import java.nio.file.Files;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.internal.workbench.E4Workbench;
import org.eclipse.e4.ui.internal.workbench.swt.E4Application;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;


/**
 * Test runner application (fragment.xml id "testrunner"): starts the REAL e4 workbench from the product's
 * Application.e4xmi, but WITHOUT the product's lifeCycleURI, runs the JUnit tests on the UI thread once
 * APP_STARTUP_COMPLETE has arrived, then closes the workbench. Exit code 0 = all tests passed, 1 = not.
 */
@SuppressWarnings("restriction")
public class E4TestApplication extends E4Application {
    private volatile int exitCode = 1;

    @Override
    public Object start(IApplicationContext context) throws Exception {
        disableUiWorkbenchColorAndFontProvider();
        Thread watchdog = startWatchdog(Long.getLong("test.timeout", 600));
        System.out.println("[FIXTURE] product=" + context.getBrandingId() + ", its lifeCycleURI (not used): "
                + context.getBrandingProperty(IWorkbench.LIFE_CYCLE_URI_ARG));
        // the explorer opens <ebook_project_folder>/<ebook_project_name> at start: a fresh folder, not the Windows default
        InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution")
                .put("ebook_project_folder", Files.createTempDirectory("gomsbook-projects").toString());
        super.start(new TestBranding(context)); // Display + workbench + event loop, returns after workbench.close()
        watchdog.interrupt();
        ResourcesPlugin.getWorkspace().save(true, null);
        return exitCode;
    }

    @Override
    public E4Workbench createE4Workbench(IApplicationContext context, Display display) {
        E4Workbench workbench = super.createE4Workbench(context, display);
        IEventBroker broker = workbench.getContext().get(IEventBroker.class);
        broker.subscribe(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE, new EventHandler() {
            @Override
            public void handleEvent(Event event) {
                broker.unsubscribe(this);
                display.asyncExec(() -> runTests(workbench)); // from the event loop, after the startup handlers
            }
        });
        return workbench;
    }

    private void runTests(E4Workbench workbench) {
        try {
            System.out.println("[FIXTURE] workbench is up, running tests on " + Thread.currentThread().getName());
            E4Fixture.set(workbench.getApplication().getContext());
            Bundle host = FrameworkUtil.getBundle(E4TestApplication.class); // fragment classes live in the host
            exitCode = JUnitRunner.run(host, E4Fixture::activateMainWindow);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            E4Fixture.set(null);
            workbench.close(); // ends createAndRunUI(); E4Application.start() then disposes the Display
        }
    }

    /**
     * org.eclipse.ui.workbench's DS component ColorAndFontProviderImpl asks the 3.x Workbench (absent in pure e4)
     * for its theme manager: every CSS colour lookup then logs an NPE. Disabled here to keep the test log readable.
     */
    private static void disableUiWorkbenchColorAndFontProvider() throws Exception {
        BundleContext bc = FrameworkUtil.getBundle(E4TestApplication.class).getBundleContext();
        ServiceReference<ServiceComponentRuntime> ref = bc.getServiceReference(ServiceComponentRuntime.class);
        ServiceComponentRuntime scr = bc.getService(ref);
        for (Bundle b : bc.getBundles()) {
            if (!"org.eclipse.ui.workbench".equals(b.getSymbolicName())) continue;
            ComponentDescriptionDTO dto = scr.getComponentDescriptionDTO(b, "org.eclipse.ui.internal.themes.ColorAndFontProviderImpl");
            if (dto != null && scr.isComponentEnabled(dto)) scr.disableComponent(dto).getValue();
        }
    }

    private static Thread startWatchdog(long seconds) {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(seconds * 1000);
            } catch (InterruptedException e) {
                return;
            }
            System.out.println("[FIXTURE] TIMEOUT after " + seconds + " s (modal dialog open?). Threads:");
            Thread.getAllStackTraces().forEach((th, st) -> {
                System.out.println(th);
                for (StackTraceElement f : st) System.out.println("\tat " + f);
            });
            Runtime.getRuntime().halt(1);
        }, "test-watchdog");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** The product's branding, minus lifeCycleURI, plus an always-fresh, never-saved model. */
    private static final class TestBranding implements IApplicationContext {
        private static final Map<String, String> OVERRIDES = Map.of(
                IWorkbench.CLEAR_PERSISTED_STATE, "true",
                IWorkbench.PERSIST_STATE, "false");
        private final IApplicationContext d;

        TestBranding(IApplicationContext d) { this.d = d; }

        @Override public String getBrandingProperty(String key) {
            if (IWorkbench.LIFE_CYCLE_URI_ARG.equals(key)) return null; // no install wizard / license check
            return OVERRIDES.getOrDefault(key, d.getBrandingProperty(key));
        }
        @SuppressWarnings("rawtypes")
        @Override public Map getArguments() { return d.getArguments(); }
        @Override public void applicationRunning() { d.applicationRunning(); }
        @Override public String getBrandingApplication() { return d.getBrandingApplication(); }
        @Override public String getBrandingName() { return d.getBrandingName(); }
        @Override public String getBrandingDescription() { return d.getBrandingDescription(); }
        @Override public String getBrandingId() { return d.getBrandingId(); }
        @Override public Bundle getBrandingBundle() { return d.getBrandingBundle(); }
        @Override public void setResult(Object result, IApplication application) { d.setResult(result, application); }
    }
}
