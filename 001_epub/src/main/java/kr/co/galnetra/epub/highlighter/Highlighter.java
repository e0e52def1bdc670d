/*
 * Shows a single yellow background highlight at a 1-based line and column in a SourceViewer. The
 * constructor registers an AnnotationPainter for a custom annotation type. highlightAt clamps the
 * position into the document, removes earlier highlights, adds a new annotation, scrolls to it and
 * can schedule its removal. live tracks only the annotations this instance added, so clear leaves
 * other annotations in the model alone.
 */
package kr.co.galnetra.epub.highlighter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public final class Highlighter {
    private final SourceViewer viewer;
    private final String type = "kr.co.galnetra.highlight";     // 커스텀 타입 ID
    /**
     * These are the annotations currently shown by this instance; clear empties the list after
     * removing them from the model.
     */
    private final List<Annotation> live = new ArrayList<>();

    public Highlighter(SourceViewer viewer) {
        this.viewer = viewer;

        // 1) Painter가 읽을 Access
        IAnnotationAccess access = new IAnnotationAccess() {
            @Override public Object getType(Annotation a) { return a.getType(); }
            // Reporting multi-line lets the painter draw highlights that cross line breaks.
            @Override public boolean isMultiLine(Annotation a) { return true; }
            @Override public boolean isTemporary(Annotation a) { return false; }
        };

        // 2) CompositePainter 없이 AnnotationPainter 직접 등록
        AnnotationPainter painter = new AnnotationPainter(viewer, access);
        // A highlight type is painted as background colour, not as an underline or squiggle.
        painter.addHighlightAnnotationType(type);
        painter.setAnnotationTypeColor(type, Display.getDefault().getSystemColor(SWT.COLOR_YELLOW));

        viewer.addPainter(painter);
    }

    /**
     * A length of zero or less becomes 1. A BadLocationException leaves nothing shown and is
     * swallowed.
     */
    public void highlightAt(int oneBasedLine, int oneBasedCol, int length, int autoClearMs) {
    	if (!ready()) return;

        try {
            IDocument doc = viewer.getDocument();
            int offset = safeOffset(doc, oneBasedLine, oneBasedCol);
            // With a 100-character document, offset 98 and length 10, the length becomes min(10,
            // 2) = 2.
            int len = Math.max(1, Math.min(length, doc.getLength() - offset));

            IAnnotationModel model = viewer.getAnnotationModel();
            // Removing old highlights first keeps at most one highlight from this instance
            // visible.
            clear(model); // 이전 표시 제거

            Annotation ann = new Annotation(type, false, "epubcheck 위치");
            Position pos = new Position(offset, len);

            if (model instanceof IAnnotationModelExtension ext) {
                // A null removal array makes this an add-only call.
                ext.replaceAnnotations(null, Map.of(ann, pos));
            } else {
                model.addAnnotation(ann, pos);
            }
            live.add(ann);

            viewer.revealRange(offset, len);
            // This collapses the selection to a caret at the start, so selection colour does not
            // cover the highlight.
            viewer.setSelectedRange(offset, 0);

            if (autoClearMs > 0) {
            	// SWT runs timerExec on the UI thread. When it fires, the viewer is re-checked
            	// because it may be disposed by then, and whatever live holds at that moment is
            	// cleared, including a highlight from a later call.
            	Display.getDefault().timerExec(autoClearMs, () -> {
                    if (ready())
                    	clear(viewer.getAnnotationModel());
                });
            }
        } catch (BadLocationException ignored) {}
    }
    
    private boolean ready() {
        if (viewer == null) return false;
        if (viewer.getTextWidget() == null || viewer.getTextWidget().isDisposed()) return false;
        if (viewer.getDocument() == null) return false;
        if (viewer.getAnnotationModel() == null) return false;
        return true;
    }

    private void clear(IAnnotationModel model) {
        if (model == null || live.isEmpty()) return;
        if (!(model instanceof IAnnotationModelExtension ext)) {
            for (Annotation a : live) model.removeAnnotation(a);
        } else {
            ext.replaceAnnotations(live.toArray(Annotation[]::new), null);
        }
        live.clear();
    }

    private static int safeOffset(IDocument doc, int oneBasedLine, int oneBasedCol) throws BadLocationException {
        int li = Math.max(0, Math.min(oneBasedLine - 1, Math.max(0, doc.getNumberOfLines() - 1)));
        int lineOffset = doc.getLineOffset(li);
        int lineLen = doc.getLineLength(li);
        int col = Math.max(1, oneBasedCol);
        // Line length includes the delimiter. For line "cd\n" (offset 3, length 3), column 5 gives
        // min(4, 2) = 2, which is the newline.
        int colOffset = Math.min(col - 1, Math.max(0, lineLen - 1));
        // The final clamp keeps the offset at or below length - 1, so the example above yields 5.
        return Math.max(0, Math.min(lineOffset + colOffset, Math.max(0, doc.getLength() - 1)));
    }
}
