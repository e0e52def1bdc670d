/*
 * Exercises MyLifeCycle.postContextCreate on each start path: first install through the wizard, an
 * already-installed start, empty fields, and an older version on disk. Each test points the
 * install-folder preference at a fresh temp dir and runs the lifecycle on a child context. When
 * the wizard is expected, it is driven from a handler registered with Dialogs.whenOpen. Because
 * the wizard blocks inside postContextCreate, the handler copies what it sees into arrays or lists
 * and cancels, and the assertions run after startLifeCycle returns. Error and update dialogs are
 * caught by title and their texts are collected. A missing "marker" in the child context is taken
 * as the start having ended.
 */
package kr.co.galnetra.epub.solution.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kr.co.galnetra.epub.solution.lifecycle.MyLifeCycle;
import kr.co.galnetra.epub.solution.tests.Dialogs;
import kr.co.galnetra.epub.solution.tests.E4Fixture;
import kr.co.galnetra.epub.solution.tests.Widgets;

/** The start flow of MyLifeCycle against the licence server's stand-in, which refuses every licence. */
class InstallWizardTest {
    /**
     * Exact refusal text, expected both from the wizard's error dialog and from the message box on
     * an installed start.
     */
    private static final String REFUSED = "라이선스 검증 실패입니다. 올바른 라이선스를 넣어주세요";

    @TempDir
    Path installDir;
    /**
     * Instance-scope node holding ebook_project_folder, the folder the lifecycle treats as the
     * install location.
     */
    private final IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
    private final List<String> errors = new ArrayList<>();
    /**
     * Value saved before each test, possibly null, and put back after it.
     */
    private String projectFolder;

    @BeforeEach
    void pointInstallFolderAtTempDir() {
        projectFolder = prefs.get("ebook_project_folder", null);
        prefs.put("ebook_project_folder", installDir.toString());
    }

    @AfterEach
    void restoreInstallFolder() {
        prefs.put("ebook_project_folder", projectFolder);
    }

    @Test
    void finishAgainstStandInShowsRefusalAndInstallsNothing() {
        // Slot 0 holds whether the shell is disposed and slot 1 the current page name; both are
        // read before Cancel disposes the dialog.
        Object[] after = new Object[2];
        IEclipseContext ctx = startLifeCycle(dlg -> {
            fillAllPages(dlg, "AAAA-BBBB-CCCC");
            answerErrors();
            Dialogs.press(dlg.getShell(), IDialogConstants.FINISH_ID);
            after[0] = dlg.getShell().isDisposed();
            after[1] = dlg.getCurrentPage().getName();
            // Cancel closes the wizard, which lets postContextCreate return so the assertions can
            // run.
            Dialogs.press(dlg.getShell(), IDialogConstants.CANCEL_ID);
        });
        assertEquals(List.of(REFUSED), errors);
        assertEquals(false, after[0], "the wizard stays open");
        assertEquals("설치 JWT 입력", after[1], "back on the licence page");
        // Nothing reaches the install dir: no licence file, no status file and no project folder.
        assertFalse(Files.exists(installDir.resolve("gomsbook.lic")));
        assertFalse(Files.exists(installDir.resolve("install.status")));
        assertFalse(Files.exists(installDir.resolve("SampleBook")));
        assertNull(ctx.getLocal("marker"), "cancelling the wizard ends the start");
    }

    @Test
    void installedStartIsRefusedByTheLicenceCheck() throws Exception {
        // With INSTALLED status and a key|email|device licence line, no wizard is expected and the
        // licence check runs straight away.
        Files.writeString(installDir.resolve("install.status"), "INSTALLED");
        Files.writeString(installDir.resolve("gomsbook.lic"), "AAAA-BBBB-CCCC|user@example.com|device-1");
        List<String> shown = new ArrayList<>();
        Dialogs.answerMessageBox(shown);
        IEclipseContext ctx = startLifeCycle(null);
        assertEquals(List.of(REFUSED), shown);
        assertNull(ctx.getLocal("marker"), "a refused licence ends the start");
    }

    @Test
    void emptyInstallPathOrLicenceKeyKeepsTheWizardOnItsPage() {
        Object[] seen = new Object[3];
        startLifeCycle(dlg -> {
            // Next moves from the language page to the install-path page, whose field is still
            // empty at this point.
            Dialogs.press(dlg.getShell(), IDialogConstants.NEXT_ID);
            seen[0] = Dialogs.button(dlg.getShell(), IDialogConstants.NEXT_ID).isEnabled();
            // Goes back one page so fillAllPages starts from the language page again.
            dlg.showPage(dlg.getCurrentPage().getPreviousPage());
            // An empty key passes the path and name pages but is stopped by the licence check on
            // Finish.
            fillAllPages(dlg, "");
            answerErrors();
            Dialogs.press(dlg.getShell(), IDialogConstants.FINISH_ID);
            seen[1] = dlg.getCurrentPage().getName();
            seen[2] = dlg.getShell().isDisposed();
            Dialogs.press(dlg.getShell(), IDialogConstants.CANCEL_ID);
        });
        assertEquals(false, seen[0], "Next stays disabled without an install path");
        assertEquals(List.of("라이선스의 키를 입력하세요."), errors);
        assertEquals("설치 JWT 입력", seen[1]);
        assertEquals(false, seen[2]);
        assertFalse(Files.exists(installDir.resolve("gomsbook.lic")));
    }

    @Test
    void anOlderInstallIsReportedOnlyWhenNextIsPressed() throws Exception {
        // An older version in the install folder, which the path page should report.
        Files.writeString(installDir.resolve("version.txt"), "1.0.3");
        List<String> updates = new ArrayList<>();
        int[] whileTyping = new int[1];
        startLifeCycle(dlg -> {
            Dialogs.press(dlg.getShell(), IDialogConstants.NEXT_ID);
            for (int i = 0; i < 2; i++) { // 창이 두 번 떠도(입력 중과 Next) 테스트가 멈추지 않게
                Dialogs.whenOpen(MessageDialog.class, m -> "업데이트 감지".equals(m.getShell().getText()), m -> {
                    updates.add(message(m));
                    m.close();
                });
            }
            texts(dlg).get(0).setText(installDir.toString());
            // Count taken right after typing the path; it must still be zero here.
            whileTyping[0] = updates.size();
            Dialogs.press(dlg.getShell(), IDialogConstants.NEXT_ID);
            Dialogs.press(dlg.getShell(), IDialogConstants.CANCEL_ID);
        });
        assertEquals(0, whileTyping[0], "typing the path opens no dialog");
        assertEquals(1, updates.size());
        assertTrue(updates.get(0).contains("1.0.3"), updates.get(0));
    }

    /** Runs MyLifeCycle's start on a child context, driving the install wizard (if it opens) with {@code drive} (null: no wizard expected). */
    private IEclipseContext startLifeCycle(Consumer<WizardDialog> drive) {
        // A child context keeps the marker and the lifecycle's work away from the workbench
        // context.
        IEclipseContext ctx = E4Fixture.context().createChild("lifecycle-test");
        ctx.set("marker", Boolean.TRUE);
        // Registered before postContextCreate because the wizard opens inside that call and blocks
        // it.
        if (drive != null) Dialogs.whenOpen(WizardDialog.class, d -> true, drive);
        new MyLifeCycle().postContextCreate(ctx, Display.getCurrent());
        E4Fixture.activateMainWindow();
        return ctx;
    }

    /**
     * Each "오류" message dialog has its text added to errors and is closed so the wizard can
     * continue.
     */
    private void answerErrors() {
        Dialogs.whenOpen(MessageDialog.class, m -> "오류".equals(m.getShell().getText()), m -> {
            errors.add(message(m));
            m.close();
        });
    }

    /** Language -> install path -> program name -> licence -> agreement, as a user fills them in. */
    private void fillAllPages(WizardDialog dlg, String licenceKey) {
        // The first Next leaves the language page; each following Next moves on after filling the
        // page shown.
        Dialogs.press(dlg.getShell(), IDialogConstants.NEXT_ID);
        texts(dlg).get(0).setText(installDir.toString());
        Dialogs.press(dlg.getShell(), IDialogConstants.NEXT_ID);
        texts(dlg).get(0).setText("SampleBook");
        Dialogs.press(dlg.getShell(), IDialogConstants.NEXT_ID);
        texts(dlg).get(0).setText(licenceKey);
        texts(dlg).get(1).setText("user@example.com");
        Dialogs.press(dlg.getShell(), IDialogConstants.NEXT_ID);
        Button agree = checkBox(((WizardPage) dlg.getCurrentPage()).getControl());
        agree.setSelection(true);
        // setSelection fires no event, so Selection is sent by hand for the page's listener to see
        // the agreement.
        agree.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Text fields of the current page in Widgets.fields order; index 0 is the first field on the
     * page.
     */
    private static List<Text> texts(WizardDialog dlg) {
        return Widgets.fields((Composite) ((WizardPage) dlg.getCurrentPage()).getControl());
    }

    private static Button checkBox(Control c) {
        // First button with the SWT.CHECK style bit, the agreement checkbox.
        return Widgets.first((Composite) c, Button.class, b -> (b.getStyle() & SWT.CHECK) != 0);
    }

    /**
     * Reads the message field of IconAndMessageDialog by reflection because it is protected; a
     * failed lookup becomes an IllegalStateException.
     */
    private static String message(MessageDialog dialog) {
        try {
            Field f = IconAndMessageDialog.class.getDeclaredField("message");
            f.setAccessible(true);
            return (String) f.get(dialog);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
