/*
 * Drives the settings dialog through the open-preferences command. It checks that the log view
 * check box hides or shows the log part and writes the showGomsLogView preference, and that the
 * author typed in the dialog is saved under ebook_project_author. The dialog is modal, so all work
 * on it is queued with Dialogs.whenShell before the command runs. Observations go into a list that
 * is asserted only after the dialog closes and the command returns.
 */
package kr.co.galnetra.epub.solution.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;
import org.osgi.service.prefs.Preferences;

import kr.co.galnetra.epub.solution.tests.Dialogs;
import kr.co.galnetra.epub.solution.tests.E4Fixture;
import kr.co.galnetra.epub.solution.tests.Widgets;

/** The settings window (환경설정): the log view switch and saving the author. */
class EpubPreferencePageTest {

    @Test
    void logViewSwitchAndAuthorAreKept() {
        Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
        MPart log = E4Fixture.get(EPartService.class).findPart("kr.co.galnetra.epub.solution.parts.log");
        List<Object> seen = new ArrayList<>();
        Dialogs.whenShell(s -> "환경설정".equals(s.getText()), shell -> {
            Button showLog = button(shell, "Goms Log 뷰 표시");
            click(showLog, false);
            seen.add(log.isToBeRendered());
            seen.add(prefs.getBoolean("showGomsLogView", true));
            click(showLog, true);
            seen.add(log.isToBeRendered());
            Dialogs.typeIn(shell, "김작가");
            // Queued before the save click so that the notice the save opens is answered while
            // that click is still inside the notice's event loop.
            Dialogs.answer("알림", IDialogConstants.OK_ID);
            click(button(shell, "설정 저장"), true);
            shell.close();
        });
        E4Fixture.executeCommand("kr.co.galnetra.epub.solution.command.openpreferences", Map.of());
        // Expected order: part hidden and preference stored as false after unchecking, then part
        // rendered again after re-checking.
        assertEquals(List.of(false, false, true), seen);
        assertEquals("김작가", prefs.get("ebook_project_author", null));
    }

    /**
     * Sets the check state before firing Selection, because notifyListeners alone leaves it
     * unchanged and a listener reading getSelection would see the old value.
     */
    private static void click(Button b, boolean selected) {
        b.setSelection(selected);
        b.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Needs an exact label match; when none matches it returns null, and the later click fails
     * with a NullPointerException.
     */
    private static Button button(Composite parent, String label) {
        return Widgets.first(parent, Button.class, b -> label.equals(b.getText()));
    }
}
