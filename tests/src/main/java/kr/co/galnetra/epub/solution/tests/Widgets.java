package kr.co.galnetra.epub.solution.tests;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/** Finds and works the controls of a form as a user does (labels, buttons, lists), for dialogs without accessors. */
public final class Widgets {
    private Widgets() {}

    /** All controls of {@code type} under {@code parent}, in tree order. */
    public static <T extends Control> List<T> all(Composite parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Control c : parent.getChildren()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Composite comp) found.addAll(all(comp, type));
        }
        return found;
    }

    /** The first control of {@code type} under {@code parent} that {@code which} accepts, or null. */
    public static <T extends Control> T first(Composite parent, Class<T> type, Predicate<T> which) {
        return all(parent, type).stream().filter(which).findFirst().orElse(null);
    }

    /** The editable text fields under {@code parent}, in tree order. */
    public static List<Text> fields(Composite parent) {
        return all(parent, Text.class).stream().filter(Text::getEditable).toList();
    }

    /** The control {@code offset} places after the label {@code text} among its siblings (1 = the field beside it). */
    public static <T extends Control> T after(Composite parent, String text, int offset, Class<T> type) {
        for (Label l : all(parent, Label.class)) {
            Control[] siblings = l.getParent().getChildren();
            for (int i = 0; i + offset < siblings.length && text.equals(l.getText()); i++) {
                if (siblings[i] == l) return type.cast(siblings[i + offset]);
            }
        }
        throw new AssertionError("no label " + text);
    }

    /** Clicks the button labelled {@code text} (a check box is toggled first). */
    public static void click(Composite parent, String text) {
        Button b = all(parent, Button.class).stream().filter(x -> text.equals(x.getText().replace("&", ""))).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + text));
        if ((b.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) b.setSelection(!b.getSelection());
        b.notifyListeners(SWT.Selection, new Event());
    }

    /** Selects item {@code index} of the first tree under {@code parent}, as a click does. */
    public static void select(Composite parent, int index) {
        Tree tree = all(parent, Tree.class).get(0);
        tree.setSelection(tree.getItem(index));
        Event e = new Event();
        e.item = tree.getItem(index);
        tree.notifyListeners(SWT.Selection, e);
    }

    /** Selects row {@code index} of the first table under {@code parent}, as a click does. */
    public static void selectRow(Composite parent, int index) {
        Table table = all(parent, Table.class).get(0);
        table.setSelection(index);
        Event e = new Event();
        e.item = table.getItem(index);
        table.notifyListeners(SWT.Selection, e);
    }
}
