package kr.co.galnetra.epub.solution.parts;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;

import kr.co.galnetra.epub.menu.ExplorerNode;
import kr.co.galnetra.epub.solution.tests.Dialogs;
import kr.co.galnetra.epub.solution.tests.E4Fixture;
import kr.co.galnetra.epub.solution.tests.Widgets;

/** Drives the project explorer part as a user does: select, double-click, context menu (paths from the project root). */
public final class Explorer {
    private Explorer() {}

    public static ProjectExplorerPart part() {
        return (ProjectExplorerPart) E4Fixture.get(EPartService.class).findPart("kr.co.galnetra.epub.solution.parts.projectexplorer").getObject();
    }

    public static String projectName() {
        return part().projectName;
    }

    /** The node at a project-relative path, from the tree's own input. */
    public static ExplorerNode node(String path) {
        List<?> level = (List<?>) part().treeViewer.getInput();
        ExplorerNode found = null;
        for (String name : path.split("/")) {
            found = level.stream().map(ExplorerNode.class::cast).filter(n -> name.equals(n.name)).findFirst().orElseThrow();
            level = found.getChildren();
        }
        return found;
    }

    /** Clicks the node: it is selected and the explorer becomes the active part. */
    public static void select(String path) {
        ExplorerNode node = node(path);
        part().treeViewer.expandToLevel(node, 0);
        part().treeViewer.setSelection(new StructuredSelection(node), true);
        EPartService parts = E4Fixture.get(EPartService.class);
        MPart explorer = parts.findPart("kr.co.galnetra.epub.solution.parts.projectexplorer");
        parts.activate(explorer);
    }

    public static void doubleClick(String path) {
        select(path);
        Event e = new Event();
        e.item = (Widget) part().treeViewer.testFindItem(node(path));
        part().treeViewer.getTree().notifyListeners(SWT.DefaultSelection, e);
    }

    /** Chooses an item of the context menu of the selected node. */
    public static void menu(String label) {
        Dialogs.chooseMenuItem(part().treeViewer.getControl(), label);
    }

    /** Chooses "음성 Player" for the selected SMIL and returns what the narration printed until its thread ended. */
    public static String playNarration() throws InterruptedException {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            menu("음성 Player");
            Thread player = Thread.getAllStackTraces().keySet().stream().filter(t -> "smil-narration".equals(t.getName())).findFirst().orElseThrow();
            player.join(10000);
        } finally {
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** The browser of the static preview part (the first of its browsers). */
    public static Browser previewBrowser() {
        MPart part = E4Fixture.get(EPartService.class).findPart("kr.co.galnetra.epub.solution.parts.previewpart");
        return browser((Composite) part.getWidget());
    }

    private static Browser browser(Composite parent) {
        return Widgets.first(parent, Browser.class, b -> true);
    }
}
