/*
 * Moves the caret to a 1-based line and column in a SourceViewer and selects one character there,
 * taking the viewer from the active context or else from the active part's context. When no viewer
 * with a document is found yet, it polls again on the UI thread with Display.timerExec, and a
 * clamping helper keeps any requested position inside the document.
 */
package kr.co.galnetra.epub.solution.handlers;

import com.google.common.base.Supplier;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.eclipse.e4.core.contexts.Active;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.widgets.Display;

public class GotoAndHighlightHandler {

    @Inject
    @Optional
    @Active
    private SourceViewer viewer;

    @Inject
    @Named("e4ActivePart")
    private MPart activePart;

    /**
     * line and column are named context values and are treated as 1-based.
     */
    @Execute
    public void run(@Named("line") int line, @Named("column") int column) {
        // 1) Active 우선
        SourceViewer v = viewer;

        // 2) 없으면 IEclipseContext에서 조회
        if (v == null) {
            IEclipseContext ctx = activePart != null ? activePart.getContext() : null;
            v = ctx != null ? ctx.get(SourceViewer.class) : null;
        }

        if (v != null && v.getDocument() != null) {
            gotoAndSelect(v, line, column);
        } else {
            // Allows up to 10 retries 80 ms apart, so readiness is checked at most 11 times over
            // about 800 ms, and the request is dropped if no viewer appears. Both lambdas read the
            // part context again on each call because the viewer may be registered after this
            // point.
            retry(10, 80, () -> {
                IEclipseContext ctx = activePart != null ? activePart.getContext() : null;
                SourceViewer vv = ctx != null ? ctx.get(SourceViewer.class) : null;
                return vv != null && vv.getDocument() != null;
            }, () -> {
                IEclipseContext ctx = activePart != null ? activePart.getContext() : null;
                SourceViewer vv = ctx != null ? ctx.get(SourceViewer.class) : null;
                gotoAndSelect(vv, line, column);
            });
        }
    }

    private void gotoAndSelect(SourceViewer v, int oneBasedLine, int oneBasedCol) {
        try {
            IDocument doc = v.getDocument();
            int offset = safeOffset(doc, oneBasedLine, oneBasedCol);
            v.revealRange(offset, 1);
            v.setSelectedRange(offset, 1);
            v.getAnnotationModel();
        } catch (BadLocationException ignore) {}
    }

    private void retry(int tries, int delayMs, Supplier<Boolean> ready, Runnable task) {
        if (ready.get()) { task.run(); return; }
        if (tries <= 0) return;
        // timerExec runs the next attempt on the UI thread, and each scheduled call has one fewer
        // try left.
        Display.getDefault().timerExec(delayMs, () -> retry(tries - 1, delayMs, ready, task));
    }

    private static int safeOffset(IDocument doc, int oneBasedLine, int oneBasedCol) throws BadLocationException {
        int li = Math.max(0, Math.min(oneBasedLine - 1, Math.max(0, doc.getNumberOfLines() - 1)));
        int lineOffset = doc.getLineOffset(li);
        int lineLen = doc.getLineLength(li);

        int col = Math.max(1, oneBasedCol);
        // lineLen includes the line delimiter, so for "abc\n" (length 4) column 50 gives colOffset
        // 3, and column 0 is raised to 1, which gives 0.
        int colOffset = Math.min(col - 1, Math.max(0, lineLen - 1));
        // The final clamp keeps the offset below the document length, and an empty document gives
        // 0.
        return Math.max(0, Math.min(lineOffset + colOffset, Math.max(0, doc.getLength() - 1)));
    }
}
