/*
 * Selects and scrolls to the whole table around the caret in the injected SourceViewer, using
 * locateTableAtCaret for the bounds and showing a dialog when there is no viewer, no table or an
 * error.
 */
package kr.co.galnetra.epub.solution.handlers.table;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.widgets.Shell;

/**
 * 커서가 있는 곳에서 표 전체를 선택(하이라이트)합니다.
 * - <table ...> ~ </table> 범위를 selection으로 설정
 */
public class SelectTableHandler { // e4 명령이 활성 편집기 파트 컨텍스트의 SourceViewer 를 넣어 부른다

    @Execute
    public Object execute(Shell shell, @Optional SourceViewer viewer) {
        // Without a viewer or document, there is no text to search, so the handler stops after an
        // error dialog.
        if (viewer == null || viewer.getDocument() == null) {
            MessageDialog.openError(shell, "오류", "SourceViewer를 찾지 못했습니다.");
            return null;
        }

        try {
            // The widget caret is converted to a document offset because locateTableAtCaret
            // searches the full document text.
            int caret = viewer.widgetOffset2ModelOffset(viewer.getTextWidget().getCaretOffset());
            IDocument doc = viewer.getDocument();
            HtmlTableOps.TableContext ctx = HtmlTableOps.locateTableAtCaret(doc, caret);
            if (ctx == null) {
                MessageDialog.openInformation(shell, "표 아님", "커서가 표(<table>) 내부에 있어야 합니다.");
                return null;
            }
            // tableEnd is exclusive, so this length covers the table from "<table" through its
            // close tag.
            int length = ctx.tableEnd - ctx.tableStart;
            viewer.setSelectedRange(ctx.tableStart, length);
            viewer.revealRange(ctx.tableStart, length);
        } catch (Exception e) {
            MessageDialog.openError(shell, "실패", "표 선택 중 오류: " + e.getMessage());
        }
        return null;
    }
}
