package kr.co.galnetra.epub.solution.tests;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Answers the modal dialogs a job opens while the test waits inside their event loop (no window manager
 * under Xvfb): SWT shells and JFace windows are found among the display's shells; SWT MessageBox,
 * FileDialog and DirectoryDialog are native GTK dialogs, found among GTK's toplevel windows.
 */
@SuppressWarnings("restriction")
public final class Dialogs {
    private Dialogs() {}

    /** Once a visible shell matching {@code which} is open, runs {@code then} with it (polls every 100 ms, 60 s at most). */
    public static void whenShell(Predicate<Shell> which, Consumer<Shell> then) {
        poll(() -> {
            for (Shell shell : Display.getCurrent().getShells()) {
                if (shell.isVisible() && which.test(shell)) {
                    then.accept(shell);
                    return true;
                }
            }
            return false;
        });
    }

    /** The same for a JFace window of the given type. */
    public static <W extends Window> void whenOpen(Class<W> type, Predicate<W> which, Consumer<W> then) {
        whenShell(s -> type.isInstance(s.getData()) && which.test(type.cast(s.getData())), s -> then.accept(type.cast(s.getData())));
    }

    /** Presses button {@code buttonId} of the next dialog titled {@code title} (MessageDialog buttons: their index). */
    public static void answer(String title, int buttonId) {
        whenShell(s -> title.equals(s.getText()), s -> press(s, buttonId));
    }

    /** Once a native message box (SWT MessageBox) is shown, records its message (secondary text) into {@code texts} and presses OK. */
    public static void answerMessageBox(List<String> texts) {
        answerMessageBox(texts, SWT.OK, () -> {});
    }

    /** Once a native file or folder chooser (SWT FileDialog, DirectoryDialog) is shown, chooses {@code path} and accepts it. */
    public static void answerFileChooser(String path) {
        boolean[] chosen = {false};
        poll(() -> {
            long w = nativeDialog("GtkFileChooserDialog");
            if (w == 0) return false;
            File f = new File(path);
            if (!chosen[0]) {
                GTK3.gtk_file_chooser_set_current_folder_uri(w, cstr((f.isDirectory() ? f : f.getParentFile()).toPath().toUri().toString()));
                if (!f.isDirectory()) GTK3.gtk_file_chooser_set_uri(w, cstr(f.toPath().toUri().toString()));
                chosen[0] = true;
                return false;
            }
            long name = GTK3.gtk_file_chooser_get_filename(w);
            String current = name == 0 ? null : Converter.cCharPtrToJavaString(name, false);
            if (name != 0) OS.g_free(name);
            if (!f.getAbsolutePath().equals(current)) return false; // the chooser is still loading the folder
            OS.g_signal_emit_by_name(w, cstr("response"), GTK.GTK_RESPONSE_ACCEPT);
            return true;
        });
    }

    /** Presses the dialog button with the given id (JFace: IDialogConstants id or MessageDialog index), as a click would. */
    public static void press(Shell shell, int buttonId) {
        Button button = button(shell, buttonId);
        if (!button.isEnabled()) throw new AssertionError("button " + buttonId + " is disabled");
        button.notifyListeners(SWT.Selection, new Event());
    }

    public static Button button(Composite parent, int buttonId) {
        for (Control c : parent.getChildren()) {
            if (c instanceof Button b && Integer.valueOf(buttonId).equals(b.getData())) return b;
            if (c instanceof Composite comp) {
                Button b = button(comp, buttonId);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Types {@code value} into the first editable text field of {@code parent} (fires its modify listeners). */
    public static void typeIn(Composite parent, String value) {
        Text text = firstText(parent);
        if (text == null) throw new AssertionError("no text field");
        text.setText(value);
    }

    private static Text firstText(Composite parent) {
        for (Control c : parent.getChildren()) {
            if (c instanceof Text t && t.getEditable()) return t;
            if (c instanceof Composite comp && firstText(comp) != null) return firstText(comp);
        }
        return null;
    }

    /** Opens the context menu of {@code control} (as its JFace MenuManager fills it on show) and chooses {@code label}. */
    public static void chooseMenuItem(Control control, String label) {
        Menu menu = control.getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        for (MenuItem item : menu.getItems()) {
            if (label.equals(item.getText())) {
                item.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    private static long nativeDialog(String gtkType) {
        long list = GTK.gtk_window_list_toplevels();
        long found = 0;
        for (int i = 0; i < OS.g_list_length(list) && found == 0; i++) {
            long w = OS.g_list_nth_data(list, i);
            if (GTK.gtk_widget_get_visible(w) && gtkType.equals(Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(w), false))) {
                found = w;
            }
        }
        OS.g_list_free(list);
        return found;
    }

    private static byte[] cstr(String s) {
        return Converter.javaStringToCString(s);
    }

    private static void poll(BooleanSupplier done) {
        Display display = Display.getCurrent();
        int[] tries = {600};
        display.timerExec(100, new Runnable() {
            @Override
            public void run() {
                if (!done.getAsBoolean() && --tries[0] > 0) display.timerExec(100, this);
            }
        });
    }

    /**
     * Like {@link #answerMessageBox(List)}, but answers a question box with {@code response} (SWT.YES, SWT.NO, ...), then runs
     * {@code then} (where the answer to the next box can be set up: two waiting answers would both take the first box).
     */
    public static void answerMessageBox(List<String> texts, int response, Runnable then) {
        poll(() -> {
            long w = nativeDialog("GtkMessageDialog");
            if (w == 0) return false;
            long[] text = new long[1];
            OS.g_object_get(w, Converter.javaStringToCString("secondary-text"), text, 0);
            texts.add(Converter.cCharPtrToJavaString(text[0], false));
            OS.g_free(text[0]);
            OS.g_signal_emit_by_name(w, Converter.javaStringToCString("response"), response);
            then.run();
            return true;
        });
    }
}
