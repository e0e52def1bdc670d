/*
 * Shared command flow for table edits: get the active part's source viewer, map the caret to a
 * document offset, find the enclosing table and replace its HTML with the subclass's transform
 * result. Subclasses implement only transform; every failure ends in a dialog, and execute always
 * returns null.
 */
package kr.co.galnetra.epub.solution.handlers.table;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

public abstract class BaseTableHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveShell(event);
        IWorkbenchPart part = HandlerUtil.getActivePart(event);
        SourceViewer viewer = (SourceViewer) part.getSite().getService(SourceViewer.class);
        if (viewer == null || viewer.getDocument() == null) {
            MessageDialog.openError(shell, "오류", "SourceViewer를 찾지 못했습니다.");
            return null;
        }
        try {
            int widgetOffset = viewer.getTextWidget().getCaretOffset();
            // The caret offset is in widget coordinates; it is mapped to a document offset because
            // folded or hidden regions make the two differ.
            int modelOffset = viewer.widgetOffset2ModelOffset(widgetOffset);
            IDocument doc = viewer.getDocument();
            HtmlTableOps.TableContext ctx = HtmlTableOps.locateTableAtCaret(doc, modelOffset);
            if (ctx == null) {
                MessageDialog.openInformation(shell, "표 아님", "커서가 표(<table>) 내부에 있어야 합니다.");
                return null;
            }
            String newHtml = transform(ctx);
            // A null or identical result leaves the document untouched, so no change event fires.
            if (newHtml != null && !newHtml.equals(ctx.tableHtml)) {
                // The length is tableEnd minus tableStart: a table spanning 100 to 160 replaces 60
                // characters.
                doc.replace(ctx.tableStart, ctx.tableEnd - ctx.tableStart, newHtml);
            }
        } catch (Exception e) {
            MessageDialog.openError(shell, "실패", "처리 중 오류: " + e.getMessage());
        }
        return null;
    }

    /** 원본 표 컨텍스트를 받아 변경된 테이블 HTML(또는 동일 HTML, 변경 없으면 null) 반환 */
    protected abstract String transform(HtmlTableOps.TableContext ctx) throws Exception;

}
