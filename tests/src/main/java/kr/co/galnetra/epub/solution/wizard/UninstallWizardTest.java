/*
 * Runs the uninstall command with a hook that types the install path into the wizard, answers the
 * confirmation (and, when confirming, the completion message) and presses Finish. The tests check
 * removal guided by install.log FILE: and DIR: entries, which leaves unlisted files in place. They
 * also check that the whole folder goes when there is no log, that cancelling changes nothing, and
 * that Finish stays disabled while the path is empty.
 */
package kr.co.galnetra.epub.solution.wizard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kr.co.galnetra.epub.solution.tests.Dialogs;
import kr.co.galnetra.epub.solution.tests.E4Fixture;

/** The uninstall wizard (도움말 > 프로그램 제거) on a test install it is given. */
class UninstallWizardTest {
    private static final String UNINSTALL = "kr.co.galnetra.epub.solution.command.uninstall";
    @TempDir
    Path tmp;

    @Test
    void uninstallRemovesWhatInstallLogListsAndKeepsTheRest() throws Exception {
        Path install = Files.createDirectories(tmp.resolve("GomsBook"));
        Path plugins = Files.createDirectories(install.resolve("plugins"));
        Path jar = Files.writeString(plugins.resolve("editor.jar"), "jar");
        Path ini = Files.writeString(install.resolve("GomsBook.ini"), "-vm");
        Path mine = Files.writeString(install.resolve("my-book.epub"), "user file");
        // The log starts with INSTALLED and lists absolute paths, with the jar listed before the
        // folder that holds it.
        Files.writeString(install.resolve("install.log"), "INSTALLED\nFILE:" + jar + "\nFILE:" + ini + "\nDIR:" + plugins + "\n");
        uninstall(install, true);
        // The log itself is removed as well, while my-book.epub, which the log does not list, must
        // survive.
        assertFalse(Files.exists(jar) || Files.exists(plugins) || Files.exists(ini) || Files.exists(install.resolve("install.log")));
        assertTrue(Files.exists(mine));
    }

    @Test
    void withoutInstallLogTheWholeFolderGoes() throws Exception {
        Path install = Files.createDirectories(tmp.resolve("GomsBook/plugins"));
        Files.writeString(install.resolve("editor.jar"), "jar");
        // The path given is the parent of plugins, which holds no install.log.
        uninstall(install.getParent(), true);
        assertFalse(Files.exists(install.getParent()));
    }

    @Test
    void cancellingTheConfirmationRemovesNothing() throws Exception {
        Path ini = Files.writeString(tmp.resolve("GomsBook.ini"), "-vm");
        // The log names an existing file, so any removal would show up in the assertion below.
        Files.writeString(tmp.resolve("install.log"), "FILE:" + ini + "\n");
        uninstall(tmp, false);
        assertTrue(Files.exists(ini) && Files.exists(tmp.resolve("install.log")));
    }

    @Test
    void finishStaysOffUntilAnInstallPathIsGiven() {
        boolean[] finish = {true};
        Dialogs.whenOpen(WizardDialog.class, d -> true, d -> {
            finish[0] = Dialogs.button(d.getShell(), IDialogConstants.FINISH_ID).isEnabled(); // an empty path is the working folder
            Dialogs.press(d.getShell(), IDialogConstants.CANCEL_ID);
        });
        E4Fixture.executeCommand(UNINSTALL, Map.of());
        assertFalse(finish[0]);
    }

    /** 도움말 > 프로그램 제거: types the install path, Finish, answers the confirmation (and the 완료 message). */
    private static void uninstall(Path installPath, boolean confirm) {
        Dialogs.whenOpen(WizardDialog.class, d -> true, d -> {
            Dialogs.typeIn(d.getShell(), installPath.toString());
            // Both answers are registered before Finish, because the confirmation and completion
            // dialogs are modal and open while Finish runs.
            Dialogs.answer("제거 확인", confirm ? IDialogConstants.OK_ID : IDialogConstants.CANCEL_ID);
            if (confirm) Dialogs.answer("완료", IDialogConstants.OK_ID);
            Dialogs.press(d.getShell(), IDialogConstants.FINISH_ID);
        });
        // The hook above has to be in place first, since the wizard opens modally inside the
        // command.
        E4Fixture.executeCommand(UNINSTALL, Map.of());
    }
}
