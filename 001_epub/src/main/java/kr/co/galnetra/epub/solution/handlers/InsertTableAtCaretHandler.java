/*
 * Inserts an HTML table into the active editor's document at the caret. The active part must
 * supply a SourceViewer, either injected or from its context, and an IFile stored in its transient
 * data under "currentFile". After the TableSizeDialog confirms, the table is built from the
 * dialog's sizes with placeholder text, or from the selected text split by tabs or commas. It gets
 * a unique id, the file's base name plus "_table_" and a number one above the highest already in
 * the document.
 */
package kr.co.galnetra.epub.solution.handlers;

import jakarta.inject.Inject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.galnetra.epub.solution.dialogs.TableSizeDialog;

import org.eclipse.core.resources.IFile;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class InsertTableAtCaretHandler {

    @Inject
    @Optional
    private SourceViewer sourceViewer;

    @CanExecute
    public boolean canExecute(EPartService ps, @Optional SourceViewer injectedSV) {
        MPart active = ps.getActivePart();
        if (active == null) {
            return false;
        }

        SourceViewer sv = injectedSV;
        if (sv == null && active.getContext() != null) {
            sv = active.getContext().get(SourceViewer.class);
        }
        if (sv == null) {
            return false;
        }

        Object f = active.getTransientData().get("currentFile");
        return (f instanceof IFile);
    }

    @Execute
    public void execute(Shell shell, EPartService partService, @Optional SourceViewer injectedSV) {
        MPart activePart = partService.getActivePart();
        if (activePart == null) {
            msg(shell, "활성 편집기를 찾을 수 없습니다.");
            return;
        }

        // An injected viewer takes priority; otherwise the part's own context must hold one under
        // SourceViewer.class, which the editor has to set itself.
        SourceViewer sourceViewer = injectedSV;
        if (sourceViewer == null) {
            IEclipseContext partCtx = activePart.getContext();
            if (partCtx != null)
                sourceViewer = partCtx.get(SourceViewer.class);
        }
        if (sourceViewer == null) {
            msg(shell, "SourceViewer를 찾을 수 없습니다. 에디터에서 context.set(SourceViewer.class, viewer) 했는지 확인하세요.");
            return;
        }

        Object tf = activePart.getTransientData().get("currentFile");
        if (!(tf instanceof IFile)) {
            msg(shell, "현재 파일(IFile)을 찾을 수 없습니다. part.getTransientData().put(\"currentFile\", iFile) 설정을 확인하세요.");
            return;
        }

        // 입력 다이얼로그
        TableSizeDialog dlg = new TableSizeDialog(shell);
        // Cancelling the dialog leaves the document untouched.
        if (dlg.open() != Window.OK) {
            return;
        }

        try {
            // 파일 베이스명
            IDocument doc = sourceViewer.getDocument();
            String baseName = "table";
            if (tf instanceof IFile) {
                IFile iFile = (IFile) tf;
                String name = iFile.getName();
                int dot = name.lastIndexOf('.');
                // The test dot > 0 keeps a leading-dot name whole: "chapter1.xhtml" gives
                // "chapter1", while ".hidden" stays ".hidden".
                baseName = (dot > 0) ? name.substring(0, dot) : name;
            }

            // 기존 id 스캔 → 최대 번호 +1
            int maxIdx = findMaxTableIndex(doc.get(), baseName);
            // If the document already has chapter1_table_2 and chapter1_table_5, maxIdx is 5 and
            // the new id is chapter1_table_6; with no matches it is chapter1_table_1.
            String tableId = baseName + "_table_" + (maxIdx + 1);

            // 드래그 선택 텍스트가 있으면 그 크기로 채움
            String selected = sourceViewer.getTextWidget().getSelectionText();
            // The selection is used only when the dialog option is on and something non-blank is
            // selected; otherwise the dialog's row and column counts apply.
            boolean useSelection = dlg.isUseSelection() && selected != null && !selected.isBlank();

            String html;
            if (useSelection) {
                ParsedTable parsed = parseSelection(selected);
                if (parsed.cols == 0 || parsed.rows == 0) {
                    MessageDialog.openWarning(shell, "선택 파싱 실패", "선택된 텍스트에서 행/열을 찾지 못했습니다.");
                    return;
                }
                // In selection mode the dialog's row and column counts are ignored; the size comes
                // from the parsed text.
                html = buildTableHtml(parsed.rows, parsed.cols,
                        dlg.isHeader(), dlg.isHeaderFirstCol(), dlg.getCaption(),
                        tableId, dlg.getColPercents(), dlg.getColAligns(), parsed.data);
            } else {
                html = buildTableHtml(dlg.getRows(), dlg.getCols(),
                        dlg.isHeader(), dlg.isHeaderFirstCol(), dlg.getCaption(),
                        tableId, dlg.getColPercents(), dlg.getColAligns(), null);
            }

            // 커서 위치 삽입
            int caretWidget = sourceViewer.getTextWidget().getCaretOffset();
            // The widget offset can differ from the document offset when the viewer shows only
            // part of the document, so it is converted first. An unmapped caret gives -1, so
            // replace throws and the catch below reports it.
            int offset = sourceViewer.widgetOffset2ModelOffset(caretWidget);
            String toInsert = "\n" + html + "\n";
            // A replace of length 0 is a pure insert; the surrounding newlines put the table on
            // its own lines.
            doc.replace(offset, 0, toInsert);

        } catch (Exception e) {
            MessageDialog.openError(shell, "삽입 실패", "표 삽입 중 오류:\n" + e.getMessage());
        }
    }

    // ---------- 최대 테이블 인덱스 스캔 ----------
    private int findMaxTableIndex(String text, String base) {
        // Only an id inside an opening table tag, in double quotes, is matched, and case is
        // ignored. Pattern.quote makes the base name match literally, so a dot in it matches only
        // a dot.
        Pattern p = Pattern.compile("<table[^>]*\\bid\\s*=\\s*\"" + Pattern.quote(base) + "_table_(\\d+)\"",
                Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(text);
        int max = 0;
        while (m.find()) {
            try {
                // A digit run too long for an int throws here and is skipped, so it cannot raise
                // the maximum.
                int n = Integer.parseInt(m.group(1));
                if (n > max)
                    max = n;
            } catch (NumberFormatException ignore) {
            }
        }
        return max;
    }

    // ---------- 선택 영역 파싱 ----------
    private static class ParsedTable {
        int rows;
        int cols;
        String[][] data;
    }

    /**
     * If any tab appears anywhere in the text, every line is split on tabs; otherwise lines are
     * split on commas. Blank lines are skipped, and short rows are padded with "" up to the widest
     * row. For example, "a,b\n\nc" gives 2 rows and 2 columns: [a,b] and [c,""].
     */
    private ParsedTable parseSelection(String text) {
        // 줄 분리
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        // 구분자 결정
        boolean hasTab = text.contains("\t");
        int rows = 0, cols = 0;
        // Sized to the line count as an upper bound; only the first rows entries get filled.
        String[][] data = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty())
                continue;
            // The limit -1 keeps trailing empty cells, so "a,b," yields three cells.
            String[] cells = hasTab ? line.split("\t", -1) : line.split(",", -1);
            for (int c = 0; c < cells.length; c++)
                cells[c] = cells[c].trim();
            data[rows++] = cells;
            cols = Math.max(cols, cells.length);
        }
        // rectangular로 정규화(부족한 칸은 빈문자열)
        String[][] trimmed = new String[rows][cols];
        for (int r = 0; r < rows; r++) {
            trimmed[r] = new String[cols];
            String[] src = data[r];
            for (int c = 0; c < cols; c++) {
                trimmed[r][c] = c < src.length ? src[c] : "";
            }
        }
        ParsedTable pt = new ParsedTable();
        pt.rows = rows;
        pt.cols = cols;
        pt.data = trimmed; // 주의: 첫 줄이 헤더면 그대로 data[0]에 들어옴
        return pt;
    }

    // ---------- HTML 빌더 (data가 있으면 셀 텍스트 채움) ----------
    private String buildTableHtml(int rows, int cols, boolean headerRow, boolean headerFirstCol,
                                  String caption, String tableId,
                                  String colPercents, String colAligns,
                                  String[][] data) {

        // Counts below 1 are raised to 1, so the column loops always emit at least one cell.
        if (rows < 1)
            rows = 1;
        if (cols < 1)
            cols = 1;

        // Both arrays have exactly cols entries, so aligns[c] and widths[c] are always in range
        // below.
        String[] widths = splitCsv(colPercents, cols);
        String[] aligns = normalizeAligns(splitCsv(colAligns, cols), cols);

        StringBuilder sb = new StringBuilder();
        sb.append("<table");
        sb.append(" class=\"table03\" style=\"width:100%; border-collapse:collapse;\" ");
        if (!isBlank(tableId)) {
            sb.append(" id=\"").append(escapeAttr(tableId)).append("\"");
        }
        sb.append(">\n");

        if (!isBlank(caption)) {
            sb.append("  <caption>").append(escapeText(caption)).append("</caption>\n");
        }

        // colgroup
        if (hasAny(widths)) {
            sb.append("  <colgroup>\n");
            for (int c = 0; c < cols; c++) {
                String w = widths[c];
                if (!isBlank(w)) {
                    // Width "30" becomes "30%", and "25%" is kept as is.
                    sb.append("    <col style=\"width:").append(escapeCssPercent(w)).append(";\"/>\n");
                } else {
                    sb.append("    <col/>\n");
                }
            }
            sb.append("  </colgroup>\n");
        }

        // thead
        if (headerRow) {
            sb.append("  <thead>\n    <tr>\n");
            for (int c = 0; c < cols; c++) {
                String align = aligns[c];
                sb.append("      <th scope=\"col\"");
                if (!isBlank(align))
                    sb.append(" style=\"text-align:").append(align).append(";\"");
                sb.append(">");
                // 선택 데이터가 있으면 첫 줄을 헤더 텍스트로 사용
                String cell = (data != null && data.length > 0 && data[0].length > c) ? data[0][c]
                        : ("헤더" + (c + 1));
                sb.append(escapeText(cell)).append("</th>\n");
            }
            sb.append("    </tr>\n  </thead>\n");
        }

        // tbody
        sb.append("  <tbody>\n");
        // With data and a header row, the first parsed row was used as the header, so body rows
        // start at index 1.
        int startRow = headerRow && data != null ? 1 : 0; // 선택 데이터를 쓸 때 첫 줄은 헤더로 소비
        // Without data, the header counts toward the requested rows. For example, rows=3 with a
        // header gives 2 body rows, and rows=3 without one gives 3 body rows.
        int bodyRows = (data != null) ? Math.max(0, data.length - startRow) : (rows - (headerRow ? 1 : 0));
        if (bodyRows < 0)
            bodyRows = 0;

        for (int r = 0; r < bodyRows; r++) {
            sb.append("    <tr>\n");
            for (int c = 0; c < cols; c++) {
                String align = aligns[c];
                // The first column becomes a th with scope="row" when the row-header option is on.
                boolean isRowHeader = headerFirstCol && c == 0;
                String tag = isRowHeader ? "th" : "td";
                sb.append("      <").append(tag);
                if (isRowHeader) {
                    sb.append(" scope=\"row\"");
                }
                if (!isBlank(align))
                    sb.append(" style=\"text-align:").append(align).append(";\"");
                sb.append(">");

                String txt;
                if (data == null) {
                    // Placeholder text numbers the body row and column from 1, e.g. the second
                    // row, third column reads "내용2-3".
                    txt = (isRowHeader ? "항목" : "내용") + (r + 1) + "-" + (c + 1);
                } else {
                    int srcRow = r + startRow;
                    txt = (srcRow < data.length && c < data[srcRow].length) ? data[srcRow][c] : "";
                }
                sb.append(escapeText(txt));
                sb.append("</").append(tag).append(">\n");
            }
            sb.append("    </tr>\n");
        }
        // Without data, rows=1 plus a header leaves no body rows, so one placeholder row is added
        // to keep tbody non-empty. With data, a single header line still leaves tbody empty.
        if (data == null && bodyRows <= 0) {
            sb.append("    <tr>\n");
            for (int c = 0; c < cols; c++) {
                boolean isRowHeader = headerFirstCol && c == 0;
                String tag = isRowHeader ? "th" : "td";
                sb.append("      <").append(tag);
                if (isRowHeader)
                    sb.append(" scope=\"row\"");
                String align = aligns[c];
                if (!isBlank(align))
                    sb.append(" style=\"text-align:").append(align).append(";\"");
                sb.append(">");
                sb.append(isRowHeader ? "항목1" : "내용1-").append(c + 1);
                sb.append("</").append(tag).append(">\n");
            }
            sb.append("    </tr>\n");
        }
        sb.append("  </tbody>\n</table>");
        return sb.toString();
    }

    // ----- util -----

    private String[] splitCsv(String s, int cols) {
        // A blank input returns all-null entries; isBlank and normalizeAligns treat null as blank.
        String[] out = new String[cols];
        if (isBlank(s))
            return out;
        // Values beyond cols are dropped, and missing ones become "".
        String[] raw = s.split(",", -1);
        for (int i = 0; i < cols; i++)
            out[i] = (i < raw.length) ? raw[i].trim() : "";
        return out;
    }

    private boolean hasAny(String[] arr) {
        if (arr == null)
            return false;
        for (String s : arr)
            if (!isBlank(s))
                return true;
        return false;
    }

    private String[] normalizeAligns(String[] aligns, int cols) {
        String[] out = new String[cols];
        for (int i = 0; i < cols; i++) {
            String align = aligns != null && i < aligns.length ? aligns[i] : "";
            if (align == null)
                align = "";
            // Only L, C and R are recognised, in either case; anything else yields "" and no
            // text-align style.
            align = align.trim().toUpperCase();
            switch (align) {
                case "L":
                    out[i] = "left";
                    break;
                case "C":
                    out[i] = "center";
                    break;
                case "R":
                    out[i] = "right";
                    break;
                default:
                    out[i] = "";
            }
        }
        return out;
    }

    private boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private String escapeText(String s) {
        if (s == null)
            return "";
        // The ampersand is replaced first so the entities added afterwards are not escaped a
        // second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String escapeAttr(String s) {
        if (s == null)
            return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Only appends "%" when it is missing; the text itself is not checked.
     */
    private String escapeCssPercent(String s) {
        String t = s.trim();
        if (t.endsWith("%"))
            return t;
        return t + "%";
    }

    /**
     * Shows an information box with a fixed title, used for the precondition failures in execute.
     */
    private static void msg(Shell shell, String m) {
        MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
        mb.setText("Insert Figure");
        mb.setMessage(m);
        mb.open();
    }
}
