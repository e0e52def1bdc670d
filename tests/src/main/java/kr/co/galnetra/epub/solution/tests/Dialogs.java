package kr.co.galnetra.epub.solution.tests;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * Answers the modal dialogs a job opens while the test waits inside their event loop (no window manager
 * under Xvfb): JFace windows are found among the SWT shells, SWT MessageBoxes are native GTK dialogs.
 */
@SuppressWarnings("restriction")
public final class Dialogs {
    private Dialogs() {}

    /** Once a visible JFace window matching {@code which} is open, runs {@code then} with it (polls every 100 ms, 60 s at most). */
    public static <W extends Window> void whenOpen(Class<W> type, Predicate<W> which, Consumer<W> then) {
        poll(() -> {
            for (Shell shell : Display.getCurrent().getShells()) {
                if (shell.isVisible() && type.isInstance(shell.getData()) && which.test(type.cast(shell.getData()))) {
                    then.accept(type.cast(shell.getData()));
                    return true;
                }
            }
            return false;
        });
    }

    /** Once a native message box (SWT MessageBox) is shown, records its message (secondary text) into {@code texts} and presses OK. */
    public static void answerMessageBox(List<String> texts) {
        poll(() -> {
            long list = GTK.gtk_window_list_toplevels();
            boolean answered = false;
            for (int i = 0; i < OS.g_list_length(list) && !answered; i++) {
                long w = OS.g_list_nth_data(list, i);
                if (GTK.gtk_widget_get_visible(w)
                        && "GtkMessageDialog".equals(Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(w), false))) {
                    long[] text = new long[1];
                    OS.g_object_get(w, Converter.javaStringToCString("secondary-text"), text, 0);
                    texts.add(Converter.cCharPtrToJavaString(text[0], false));
                    OS.g_free(text[0]);
                    OS.g_signal_emit_by_name(w, Converter.javaStringToCString("response"), SWT.OK);
                    answered = true;
                }
            }
            OS.g_list_free(list);
            return answered;
        });
    }

    /** Presses the dialog button with the given IDialogConstants id, as a click would. */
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

    private static void poll(java.util.function.BooleanSupplier done) {
        Display display = Display.getCurrent();
        int[] tries = {600};
        display.timerExec(100, new Runnable() {
            @Override
            public void run() {
                if (!done.getAsBoolean() && --tries[0] > 0) display.timerExec(100, this);
            }
        });
    }
}
