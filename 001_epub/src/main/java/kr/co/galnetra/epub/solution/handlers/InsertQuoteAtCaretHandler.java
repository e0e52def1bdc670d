/*
 * Inserts a quotation typed into QuoteInsertDialog as an epigraph blockquote at the caret of the
 * active editor part, then moves the caret into the inserted block and focuses the text widget.
 * canExecute and execute find the SourceViewer the same way, injected first and then from the
 * active part's context, and both require an IFile under "currentFile" in the part's transient
 * data. The block id is the file name without its extension plus the next two-digit quote number
 * found in the document. Any exception during id building, insertion or caret movement is reported
 * in a message box.
 */
package kr.co.galnetra.epub.solution.handlers;

import jakarta.inject.Inject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.galnetra.epub.solution.dialogs.QuoteInsertDialog;

import org.eclipse.core.resources.IFile;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * 다이얼로그에서 입력한 명언을 <blockquote> 로 만들어 캐럿 위치에 삽입하는 핸들러
 */
public class InsertQuoteAtCaretHandler {

    @Inject @Optional
    private SourceViewer sourceViewer;

    /**
     * Enabled only when there is an active part, a viewer can be found, and "currentFile" holds an
     * IFile, which are the same preconditions execute checks before opening the dialog.
     */
    @CanExecute
    public boolean canExecute(EPartService ps,
                              @Optional SourceViewer injectedSV) {
        MPart active = ps.getActivePart();
        if (active == null) return false;

        SourceViewer sv = injectedSV;
        if (sv == null && active.getContext() != null) {
            sv = (SourceViewer) active.getContext().get(SourceViewer.class);
        }
        if (sv == null) return false;

        Object f = active.getTransientData().get("currentFile");
        return (f instanceof IFile);
    }

    @Execute
    public void execute(Shell shell,
                        EPartService partService,
                        @Optional SourceViewer injectedSV) {

        MPart activePart = partService.getActivePart();
        if (activePart == null) {
            msg(shell, "활성 편집기를 찾을 수 없습니다.");
            return;
        }

        /* SourceViewer 확보 */
        SourceViewer sv = injectedSV;
        if (sv == null) {
            IEclipseContext ctx = activePart.getContext();
            // The typed context lookup returns a SourceViewer directly, so no cast is needed here.
            if (ctx != null) sv = ctx.get(SourceViewer.class);
        }
        if (sv == null) {
            msg(shell, "SourceViewer를 찾을 수 없습니다.");
            return;
        }

        /* 현재 파일 정보 */
        Object tf = activePart.getTransientData().get("currentFile");
        if (!(tf instanceof IFile currentFile)) {
            msg(shell, "현재 파일 정보를 찾을 수 없습니다.");
            return;
        }

        /* 다이얼로그 */
        QuoteInsertDialog dlg = new QuoteInsertDialog(shell);
        // Cancelling returns before the document is read or changed.
        if (dlg.open() != Window.OK) return;

        try {
            /* ID 자동 생성 */
            IDocument doc = sv.getDocument();
            String docText = doc.get();
            String baseId   = stripExt(currentFile.getName());
            // For example, with example01_quote01 and example01_quote03 already in the text, the
            // new id is example01_quote04.
            String quoteId  = nextQuoteId(docText, baseId);

            /* HTML 조립 */
            String quoteHtml = buildQuoteHtml(dlg.getQuoteText(),
                                              dlg.getAuthor(),
                                              quoteId);

            /* 삽입 */
            int widgetOffset = sv.getTextWidget().getCaretOffset();
            // The caret offset is converted from widget coordinates to document coordinates before
            // it is used with IDocument.replace.
            int modelOffset  = sv.widgetOffset2ModelOffset(widgetOffset);
            doc.replace(modelOffset, 0, "\n" + quoteHtml + "\n");
        	
        	/* 캐럿을 해당 위치로 이동하고 포커스 주기 */
            int caretOffset = modelOffset+quoteHtml.indexOf(">")+1+dlg.getQuoteText().length();
            int caretOffsetW = sv.modelOffset2WidgetOffset(caretOffset);
            sv.getTextWidget().setCaretOffset(caretOffsetW);
            sv.getTextWidget().setFocus();

            
        } catch (Exception e) {
            msg(shell, "명언 삽입 중 오류: " + e.getMessage());
        }
    }

    /* -------------------------------------------------------------- */
    /* 유틸 메서드                                                     */
    /* -------------------------------------------------------------- */

    /** HTML 조립 */
    private static String buildQuoteHtml(String quote,
                                         String author,
                                         String quoteId) {
        // esc turns a null author into "", so a null, empty or whitespace-only author leaves out
        // the whole footer.
        String q = esc(quote);
        String a = esc(author);

        StringBuilder sb = new StringBuilder();
        sb.append("<blockquote id=\"").append(quoteId).append("\" class=\"with-quote\"").append(" epub:type=\"epigraph\"").append(" role=\"doc-epigraph\">").append("\n");
        sb.append("  <p>").append(q).append("</p>").append("\n");
        if (!a.isBlank()) {
            sb.append("  <footer>").append("\n");
            sb.append("    <cite>— ").append(a).append("</cite>").append("\n");
            sb.append("  </footer>").append("\n");
        }
        sb.append("</blockquote>");
        return sb.toString();
    }

    /** <id>_quote01, <id>_quote02 …   본문에서 가장 큰 번호를 찾아 +1 */
    private static String nextQuoteId(String docText, String baseId) {
        // Pattern.quote treats the base id literally. Digit runs that overflow int are skipped,
        // and a document with no match starts at 01.
        Pattern p = Pattern.compile(Pattern.quote(baseId) + "_quote(\\d+)");
        Matcher m = p.matcher(docText);
        int max = 0;
        while (m.find()) {
            try {
                int n = Integer.parseInt(m.group(1));
                if (n > max) max = n;
            } catch (NumberFormatException ignore) {}
        }
        // %02d pads numbers below 10 to two digits; 100 and above print in full.
        return baseId + "_quote" + String.format("%02d", max + 1);
    }

    /** fileName “example01.xhtml” → “example01” */
    private static String stripExt(String name) {
        // The name is cut at the last dot, so "a.b.xhtml" gives "a.b". A name whose only dot is at
        // index 0, or that has no dot, is returned unchanged.
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** HTML 이스케이프 */
    private static String esc(String s) {
        if (s == null) return "";
        // Ampersands are replaced first so the entities produced afterwards are not escaped twice.
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    private static void msg(Shell shell, String m) {
        // The message box is modal; execute waits here until it is closed.
        MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
        mb.setText("명언 삽입");
        mb.setMessage(m);
        mb.open();
    }
}
