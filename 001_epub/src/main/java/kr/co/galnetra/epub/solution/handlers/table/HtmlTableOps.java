/*
 * Finds the HTML table around a caret in a JFace document and edits it as plain text.
 * locateTableAtCaret takes the nearest "<table" before the caret and finds its close tag by
 * counting nested opens and closes. It then parses rows and cells with regular expressions into a
 * TableContext, whose offsets count from the table start, and records the row and column holding
 * the caret. Each edit method reads that context and returns a new string for the whole table
 * without touching the document. A context must be rebuilt after any edit, because its offsets
 * describe the old text.
 */
package kr.co.galnetra.epub.solution.handlers.table;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/**
 * HTML <table> 단순 DOM-like 파서 및 편집 연산.
 */
public class HtmlTableOps {

    /** 캐럿이 위치한 표 정보를 담는 컨텍스트 */
    public static class TableContext {
        /**
         * Start of the "<table" match in the whole document text.
         */
        public int tableStart;     // 문서 절대 오프셋
        /**
         * Exclusive end just past the matching close tag, so tableEnd - tableStart equals the
         * length of tableHtml.
         */
        public int tableEnd;       // 문서 절대 오프셋
        public String tableHtml;   // 표 포함 루트 <table ...> ~ </table>

        public int caretInTable;   // table 기준 상대 오프셋

        /**
         * Filled in document order by parseRowsAndCells; a row appears only when a "</tr" close
         * follows its opening tag.
         */
        public List<Row> rows = new ArrayList<>();

        /**
         * Set only by locateTableAtCaret; the edit methods read rowIndex and colIndex as they are.
         */
        public int rowIndex;       // 현재 row index
        public int colIndex;       // 현재 col index
    }

    public static class Row {
        /**
         * Offset of the '<' of the row's opening tag; end is just past its "</tr>".
         */
        public int start;          // table 기준 상대 오프셋
        public int end;
        public List<Cell> cells = new ArrayList<>();
    }

    public static class Cell {
        /**
         * Relative to the table start, not the row: start is the cell's '<' and end is just past
         * its close tag.
         */
        public int start;          // table 기준
        public int end;
        public boolean isHeader;   // th인지 td인지
        public String openTag;     // <td ...> or <th ...>
        public String innerHtml;   // 셀 내부(태그 제외)
        public String closeTag;    // </td> 또는 </th>
    }

    private static final Pattern TABLE_OPEN = Pattern.compile("<table\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern TABLE_CLOSE = Pattern.compile("</table\\s*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern TR_OPEN = Pattern.compile("<tr\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern TR_CLOSE = Pattern.compile("</tr\\s*>", Pattern.CASE_INSENSITIVE);
    /**
     * The \b after t[dh] stops "<thead" from matching, and "<tbody" fails on its second letter, so
     * only td and th tags open cells.
     */
    private static final Pattern CELL_OPEN = Pattern.compile("<t[dh]\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern CELL_CLOSE = Pattern.compile("</t[dh]\\s*>", Pattern.CASE_INSENSITIVE);

    /**
     * Captures double-quoted style values only; a single-quoted or unquoted style is treated as
     * absent.
     */
    private static final Pattern STYLE_ATTR = Pattern.compile("(?i)\\bstyle\\s*=\\s*\"([^\"]*)\"");
    /**
     * Matches one declaration up to the next semicolon and takes that semicolon when present.
     */
    private static final Pattern TEXT_ALIGN_DECL = Pattern.compile("(?i)\\btext-align\\s*:\\s*[^;]+;?");

    /** 캐럿이 table 내부에 있을 때 컨텍스트를 구축 */
    public static TableContext locateTableAtCaret(IDocument doc, int caret) throws BadLocationException {
        // Reads the full text once, so every match offset below is absolute in the document.
        String whole = doc.get();
        // 역방향으로 가장 가까운 <table 찾기
        int left = lastMatchBefore(TABLE_OPEN, whole, caret);
        if (left < 0) return null;
        int right = findMatchingTableClose(whole, left);
        // Null when no close tag remains, or when the nearest preceding table ends at or before
        // the caret.
        if (right < 0 || right <= caret) return null;

        String html = whole.substring(left, right);
        TableContext ctx = new TableContext();
        ctx.tableStart = left;
        ctx.tableEnd = right;
        ctx.tableHtml = html;
        ctx.caretInTable = caret - left;

        parseRowsAndCells(ctx);

        // caret이 속한 row/col 계산
        int rIdx = 0;
        for (Row r : ctx.rows) {
            // Both ends are inclusive, so a caret just after "</tr>" still counts as inside that
            // row.
            if (ctx.caretInTable >= r.start && ctx.caretInTable <= r.end) {
                ctx.rowIndex = rIdx;
                int cIdx = 0;
                for (Cell c : r.cells) {
                    if (ctx.caretInTable >= c.start && ctx.caretInTable <= c.end) {
                        ctx.colIndex = cIdx;
                        return ctx;
                    }
                    cIdx++;
                }
                // 셀 범위를 벗어난 경우 마지막 열로 고정
                ctx.colIndex = Math.max(0, r.cells.size() - 1);
                return ctx;
            }
            rIdx++;
        }
        // row를 못찾았다면 마지막 row, 0열
        ctx.rowIndex = Math.max(0, ctx.rows.size() - 1);
        ctx.colIndex = 0;
        return ctx;
    }

    private static int lastMatchBefore(Pattern p, String s, int pos) {
        Matcher m = p.matcher(s);
        int last = -1;
        while (m.find() && m.start() < pos) last = m.start();
        return last;
    }

    /** <table>의 매칭되는 </table> 위치(엔드) 찾기 (중첩 표 안전 처리) */
    private static int findMatchingTableClose(String s, int tableOpenPos) {
        Matcher open = TABLE_OPEN.matcher(s);
        Matcher close = TABLE_CLOSE.matcher(s);
        // Example: for "<table><table></table></table>", the two opens raise depth to 2 and the
        // second close brings it to 0 and returns its end.
        int depth = 0;
        int i = tableOpenPos;
        while (true) {
            boolean openFound = open.find(i);
            boolean closeFound = close.find(i);
            if (!closeFound) return -1;

            if (openFound && open.start() < close.start()) {
                depth++;
                i = open.end();
                continue;
            } else {
                depth--;
                i = close.end();
                if (depth <= 0) return i; // end
            }
        }
    }

    private static void parseRowsAndCells(TableContext ctx) {
        String t = ctx.tableHtml;
        Matcher mTrOpen = TR_OPEN.matcher(t);
        while (mTrOpen.find()) {
            int trStart = mTrOpen.start();
            // Takes the first "</tr" after the opening tag, so a nested table's rows end the outer
            // row early.
            int trEnd = findClosingTag(t, TR_CLOSE, mTrOpen.end());
            if (trEnd < 0) break;

            Row row = new Row();
            row.start = trStart;
            row.end = trEnd;

            String rowHtml = t.substring(trStart, trEnd);
            Matcher mCellOpen = CELL_OPEN.matcher(rowHtml);
            while (mCellOpen.find()) {
                int cellOpenStart = mCellOpen.start();
                int cellOpenEnd = mCellOpen.end();
                int cellCloseEnd = findClosingTag(rowHtml, CELL_CLOSE, cellOpenEnd);
                if (cellCloseEnd < 0) break;

                String openTag = rowHtml.substring(cellOpenStart, cellOpenEnd);
                // First guess at the cell's inner text and close tag, assuming a five-character
                // close tag ending at cellCloseEnd.
                String inner = rowHtml.substring(cellOpenEnd, cellCloseEnd - "</x>".length()); 
                String closeTag = rowHtml.substring(cellCloseEnd - ("</td>".length()), cellCloseEnd); 
                // 닫힘 태그 시작 위치를 찾으면 그 기준으로 다시 계산
                int closeTagStart = findCellCloseTagStart(rowHtml, cellOpenEnd);
                if (closeTagStart > 0) {
                    inner = rowHtml.substring(cellOpenEnd, closeTagStart);
                    closeTag = rowHtml.substring(closeTagStart, Math.min(rowHtml.length(), closeTagStart + 5));
                }

                Cell cell = new Cell();
                // Shifts row-relative cell offsets into table-relative ones, matching
                // caretInTable.
                cell.start = trStart + cellOpenStart;
                cell.end   = trStart + cellCloseEnd;
                cell.openTag = openTag;
                // Lower-cases first, so "<TH" also counts as a header.
                cell.isHeader = openTag.toLowerCase().startsWith("<th");
                cell.innerHtml = inner;
                cell.closeTag = closeTag;

                row.cells.add(cell);
            }
            ctx.rows.add(row);
        }
    }

    private static int findClosingTag(String s, Pattern close, int from) {
        Matcher m = close.matcher(s);
        if (m.find(from)) return m.end();
        return -1;
    }

    private static int findCellCloseTagStart(String rowHtml, int from) {
        // Searches a lower-cased copy, so the indexes line up with the original because
        // lower-casing here keeps lengths.
        int td = rowHtml.toLowerCase().indexOf("</td>", from);
        int th = rowHtml.toLowerCase().indexOf("</th>", from);
        if (td < 0) return th;
        if (th < 0) return td;
        return Math.min(td, th);
    }

    /** 현재 row 아래에 새 row 삽입 */
    public static String insertRowBelow(TableContext ctx) {
        // The new row gets as many cells as the caret's row, all plain td cells with placeholder
        // text.
        int target = ctx.rowIndex;
        int cols = ctx.rows.get(target).cells.size();
        StringBuilder newRow = new StringBuilder();
        newRow.append("    <tr>\n");
        for (int c = 0; c < cols; c++) {
            newRow.append("      <td>내용</td>\n");
        }
        newRow.append("    </tr>\n");

        Row r = ctx.rows.get(target);
        // r.end is just past "</tr>", so the new row starts right after it, with its own
        // indentation and trailing newline.
        return ctx.tableHtml.substring(0, r.end) + newRow + ctx.tableHtml.substring(r.end);
    }

    /** 현재 row 삭제 */
    public static String deleteCurrentRow(TableContext ctx) {
        // A one-row table is returned unchanged, so no edit can remove the last row.
        if (ctx.rows.size() <= 1) return ctx.tableHtml; // 최소 1 row 유지
        Row r = ctx.rows.get(ctx.rowIndex);
        // Cuts exactly from the "<tr" to past "</tr>"; whitespace around the row stays.
        return ctx.tableHtml.substring(0, r.start) + ctx.tableHtml.substring(r.end);
    }

    /** 현재 col 오른쪽에 열 삽입 */
    public static String insertColRight(TableContext ctx) {
        int col = ctx.colIndex;
        String t = ctx.tableHtml;

        StringBuilder out = new StringBuilder();
        int cursor = 0;

        for (Row r : ctx.rows) {
            // Text between rows is copied as is; cursor marks the end of the last row written, and
            // the rest after the final row is appended at the end.
            out.append(t, cursor, r.start);
            String rowHtml = t.substring(r.start, r.end);

            // row 내부에서 col 위치 셀 바로 뒤에 삽입
            List<int[]> cells = findCellRanges(rowHtml);
            // The column is clamped per row. Example: with colIndex 3, a two-cell row gets the new
            // cell after its cell 1.
            out.append(rowHtml, 0, cells.get(Math.min(col, cells.size() - 1))[1]);
            out.append("<td>내용</td>");
            out.append(rowHtml.substring(cells.get(Math.min(col, cells.size() - 1))[1]));
            cursor = r.end;
        }
        out.append(t.substring(cursor));
        return out.toString();
    }

    private static List<int[]> findCellRanges(String rowHtml) {
        List<int[]> ranges = new ArrayList<>();
        Matcher op = CELL_OPEN.matcher(rowHtml);
        while (op.find()) {
            int openStart = op.start();
            int cellClose = findCellCloseTagStart(rowHtml, op.end());
            if (cellClose < 0) break;
            // Always adds five characters, the length of "</td>" or "</th>", capped at the row
            // length.
            int closeEnd = cellClose + 5; // 닫힘 태그("</td>"/"</th>") 길이 포함
            ranges.add(new int[]{openStart, Math.min(rowHtml.length(), closeEnd)});
        }
        return ranges;
    }

    /** 현재 col 삭제 */
    public static String deleteCurrentCol(TableContext ctx) {
        int col = ctx.colIndex;
        String t = ctx.tableHtml;

        StringBuilder out = new StringBuilder();
        int cursor = 0;
        for (Row r : ctx.rows) {
            out.append(t, cursor, r.start);
            String rowHtml = t.substring(r.start, r.end);

            List<int[]> cells = findCellRanges(rowHtml);
            // Rows with one cell or none keep all their cells.
            if (cells.size() <= 1) {
                out.append(rowHtml); // 너무 좁아지는 것 방지
            } else {
                // Removes from the cell's '<' through its close tag, clamping the column as
                // insertColRight does.
                int[] rng = cells.get(Math.min(col, cells.size()-1));
                out.append(rowHtml, 0, rng[0]).append(rowHtml.substring(rng[1]));
            }
            cursor = r.end;
        }
        out.append(t.substring(cursor));
        return out.toString();
    }

    /** 열 정렬(text-align) 설정 */
    public static String alignColumn(TableContext ctx, String align) {
        int col = ctx.colIndex;
        String t = ctx.tableHtml;
        StringBuilder out = new StringBuilder();
        int cursor = 0;

        for (Row r : ctx.rows) {
            out.append(t, cursor, r.start);
            String rowHtml = t.substring(r.start, r.end);
            List<int[]> cells = findCellRanges(rowHtml);
            // Uses the same clamp, so a short row aligns its last cell.
            int idx = Math.min(col, cells.size()-1);
            int[] rng = cells.get(idx);
            String cell = rowHtml.substring(rng[0], rng[1]);

            String aligned = applyTextAlignToCell(cell, align);
            out.append(rowHtml, 0, rng[0]).append(aligned).append(rowHtml.substring(rng[1]));
            cursor = r.end;
        }
        out.append(t.substring(cursor));
        return out.toString();
    }

    private static String applyTextAlignToCell(String cellHtml, String align) {
        // cellHtml: "<td ...>...</td>"
        int gt = cellHtml.indexOf('>');
        if (gt < 0) return cellHtml;
        // open stops before the first '>' and rest keeps it, so a new attribute can be appended
        // inside the tag.
        String open = cellHtml.substring(0, gt);
        String rest = cellHtml.substring(gt);

        String newDecl = "text-align:" + align + ";";
        Matcher m = STYLE_ATTR.matcher(open);
        if (m.find()) {
            String styleVal = m.group(1);
            // 기존 text-align 제거 후 추가
            styleVal = TEXT_ALIGN_DECL.matcher(styleVal).replaceAll("");
            styleVal = styleVal.trim();
            if (!styleVal.isEmpty() && !styleVal.endsWith(";")) styleVal += ";";
            // 세미콜론 주변 공백 정리
            styleVal = styleVal.replaceAll("\\s*;\\s*", ";");
            String finalVal = (styleVal.isEmpty() ? "" : styleVal) + newDecl;
            // 교체
            StringBuffer buf = new StringBuffer();
            // Restarts the matcher so appendReplacement rewrites the first style attribute;
            // quoteReplacement keeps any '$' or '\' in the value literal.
            m.reset();
            if (m.find()) {
                m.appendReplacement(buf, Matcher.quoteReplacement("style=\"" + finalVal + "\""));
                m.appendTail(buf);
                open = buf.toString();
            }
        } else {
            // With no double-quoted style, a new attribute such as style="text-align:center;" goes
            // before the '>'.
            open += " style=\"" + newDecl + "\"";
        }
        return open + rest;
    }

    /** 현재 헤더(첫 row 전체) 토글: th<->td */
    public static String toggleHeaderRow(TableContext ctx) {
        // Only the first row is toggled, and each cell is switched by its own tag, so a mixed row
        // swaps cell by cell.
        if (ctx.rows.isEmpty()) return ctx.tableHtml;
        Row first = ctx.rows.get(0);
        String t = ctx.tableHtml;
        String rowHtml = t.substring(first.start, first.end);

        List<int[]> cells = findCellRanges(rowHtml);
        StringBuilder sb = new StringBuilder(rowHtml);

        // 뒤에서 앞으로 교체(앞쪽 범위가 밀리지 않도록)
        for (int i = cells.size() - 1; i >= 0; i--) {
            int[] rng = cells.get(i);
            String cell = sb.substring(rng[0], rng[1]);
            String toggled = toggleCellThTd(cell);
            sb.replace(rng[0], rng[1], toggled);
        }
        return t.substring(0, first.start) + sb + t.substring(first.end);
    }

    private static String toggleCellThTd(String cell) {
        // <td ...> ~ </td> or <th ...> ~ </th>
        if (cell.toLowerCase().startsWith("<th")) {
            // Both replacements are anchored to the cell's start and end, so nested tags inside
            // the cell stay as they are.
            cell = cell.replaceFirst("(?i)^<th", "<td").replaceFirst("(?i)</th\\s*>\\s*$", "</td>");
            // scope 제거
            cell = cell.replaceFirst("(?i)\\s*scope\\s*=\\s*\"(?:row|col)\"", "");
        } else {
            // <td ...> -> <th ...>
            cell = cell.replaceFirst("(?i)^<td", "<th").replaceFirst("(?i)</td\\s*>\\s*$", "</th>");
        }
        return cell;
    }

    /** Zebra 클래스 토글: <table ...>에 class 토글 */
    public static String toggleZebraClass(TableContext ctx) {
        String t = ctx.tableHtml;
        // The opening tag is taken up to the first '>', assumed to belong to "<table".
        int openEnd = t.indexOf('>');
        if (openEnd < 0) return t;
        String open = t.substring(0, openEnd + 1);
        String rest = t.substring(openEnd + 1);

        String updated = toggleClassToken(open, "zebra");
        return updated + rest;
    }

    private static final Pattern CLASS_ATTR = Pattern.compile("(?i)\\bclass\\s*=\\s*\"([^\"]*)\"");

    private static String toggleClassToken(String openTag, String token) {
        // openTag: "<table ...>" (whole)
        String lower = openTag.toLowerCase();
        if (!lower.startsWith("<table")) return openTag;

        Matcher m = CLASS_ATTR.matcher(openTag);
        if (m.find()) {
            String cls = m.group(1).trim();
            // A blank class value gives no parts, so the token alone is added.
            String[] parts = cls.isEmpty() ? new String[0] : cls.split("\\s+");
            boolean has = false;
            StringBuilder sb = new StringBuilder();
            for (String part : parts) {
                // Case-sensitive exact match: every "zebra" is dropped, and other names are
                // rejoined with single spaces. Example: "a zebra b" becomes "a b", and "a" becomes
                // "a zebra".
                if (part.equals(token)) {
                    has = true; // 있으면 제거
                } else if (!part.isEmpty()) {
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(part);
                }
            }
            if (!has) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(token);
            }
            String newClassAttr = "class=\"" + sb.toString() + "\"";
            StringBuffer buf = new StringBuffer();
            m.reset();
            // Re-finds the first class attribute so only that one is replaced.
            if (m.find()) {
                m.appendReplacement(buf, Matcher.quoteReplacement(newClassAttr));
                m.appendTail(buf);
                return buf.toString();
            }
            return openTag;
        } else {
            // class 속성이 없으면 추가
            int gt = openTag.indexOf('>');
            if (gt < 0) return openTag;
            String before = openTag.substring(0, gt);
            String after = openTag.substring(gt);
            // Example: "<table>" becomes "<table class=\"zebra\">" because a space is added before
            // the new attribute.
            if (!before.endsWith(" ")) before += " ";
            return before + "class=\"" + token + "\"" + after;
        }
    }
}
