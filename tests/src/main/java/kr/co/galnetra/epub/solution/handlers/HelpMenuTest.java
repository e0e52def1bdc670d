/*
 * Drives the Help menu commands: language switch, About and Donate. The language test builds the
 * setlanguage.en handler afresh in a child context holding a fake IWorkbench, so its restart is
 * only recorded. It restores the language property and preference afterwards. The About and Donate
 * tests run their commands and inspect the shells they open by widget position.
 */
package kr.co.galnetra.epub.solution.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.contributions.IContributionFactory;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.commands.MHandler;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.osgi.service.prefs.Preferences;

import kr.co.galnetra.epub.solution.tests.Dialogs;
import kr.co.galnetra.epub.solution.tests.E4Fixture;

/** The 도움말 menu (language switch, About, Donate). */
class HelpMenuTest {
    private static final String CMD = "kr.co.galnetra.epub.solution.command.";

    /** The command's model handler, made in a child context whose IWorkbench only records restart() (the real one would end the test run). */
    @Test
    void englishSavesTheLanguageAndRestartsTheWorkbench() throws Exception {
        // A one-element array lets the anonymous workbench set the flag, since captured locals
        // must be effectively final.
        boolean[] restarted = {false};
        // Overrides made in this child context stay out of the application's context; the child is
        // disposed in the finally block.
        IEclipseContext child = E4Fixture.context().createChild("language-test");
        child.set(IWorkbench.class, new IWorkbench() {
            @Override public boolean restart() { return restarted[0] = true; }
            @Override public boolean close() { return false; }
            @Override public MApplication getApplication() { return E4Fixture.application(); }
            @Override public String getId() { return "test"; }
        });
        MHandler model = E4Fixture.application().getHandlers().stream()
                .filter(h -> (CMD + "setlanguage.en").equals(h.getCommand().getElementId())).findFirst().orElseThrow();
        // A non-null object shows that the workbench already built this handler at startup; the
        // test still makes its own instance below.
        assertNotNull(model.getObject(), "the workbench made the model's handler at start");
        // Creating the handler from its contribution URI with the child context makes injection
        // supply the fake workbench.
        Object handler = E4Fixture.get(IContributionFactory.class).create(model.getContributionURI(), child);
        // The current language is saved so the finally block can restore it and remove the
        // language preference.
        String language = System.getProperty("user.language");
        Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
        try {
            ContextInjectionFactory.invoke(handler, Execute.class, child);
            E4Fixture.waitUntil(() -> restarted[0], 5000);
            assertEquals("en", prefs.get("language", null));
            assertEquals("en", System.getProperty("user.language"));
        } finally {
            System.setProperty("user.language", language);
            prefs.remove("language");
            child.dispose();
        }
    }

    @Test
    void aboutShowsTheDeveloperAndLicenceTabs() {
        List<String> tabs = new ArrayList<>();
        Dialogs.whenShell(s -> "About GomsBook Editor".equals(s.getText()), s -> {
            // Relies on the layout: the first child is a TabFolder whose tab controls each hold a
            // Text first, and the second child is the close button.
            for (TabItem tab : ((TabFolder) s.getChildren()[0]).getItems()) {
                tabs.add(tab.getText() + ": " + ((Text) ((Composite) tab.getControl()).getChildren()[0]).getText());
            }
            // notifyListeners sends the Selection event straight to the button's listeners, so no
            // real click is needed.
            s.getChildren()[1].notifyListeners(SWT.Selection, new Event()); // 닫기
        });
        E4Fixture.executeCommand(CMD + "about", Map.of());
        assertEquals(2, tabs.size());
        assertTrue(tabs.get(0).startsWith("개발자 소개: 개발자 : 홍길동"), tabs.get(0));
        assertTrue(tabs.get(1).startsWith("라이선스: ") && tabs.get(1).contains("JLayer") && tabs.get(1).contains("hwplib"), tabs.get(1));
    }

    @Test
    void donateOpensTheDonationPageInABrowserWindow() {
        E4Fixture.executeCommand(CMD + "donate", Map.of());
        Shell shell = null;
        // The window is looked for only after the command returns, so it must be open by then; the
        // last visible match wins.
        for (Shell s : Display.getCurrent().getShells()) if (s.isVisible() && "Buy Coffee".equals(s.getText())) shell = s;
        try {
            Browser browser = assertInstanceOf(Browser.class, shell.getChildren()[0]);
            E4Fixture.waitUntil(() -> browser.getUrl().startsWith("https://pay.example/coffee"), 5000);
        } finally {
            // The shell is disposed in finally so the browser window does not linger into later
            // tests.
            shell.dispose();
        }
    }
}
