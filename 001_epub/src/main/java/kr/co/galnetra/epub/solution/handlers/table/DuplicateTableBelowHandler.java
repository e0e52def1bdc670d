package kr.co.galnetra.epub.solution.handlers.table;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.core.resources.IFile;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.widgets.Shell;

public class DuplicateTableBelowHandler { // e4 명령이 활성 편집기 파트 컨텍스트의 SourceViewer 를 넣어 부른다
	@Execute
	public Object execute(Shell shell, @Optional SourceViewer viewer, @Optional MPart mpart) {
		if (viewer == null || viewer.getDocument() == null) {
			MessageDialog.openError(shell, "오류", "SourceViewer를 찾지 못했습니다.");
			return null;
		}
		try {
			int widgetOffset = viewer.getTextWidget().getCaretOffset();
			int modelOffset = viewer.widgetOffset2ModelOffset(widgetOffset);
			IDocument doc = viewer.getDocument();
			HtmlTableOps.TableContext ctx = HtmlTableOps.locateTableAtCaret(doc, modelOffset);
			if (ctx == null) {
				MessageDialog.openInformation(shell, "표 아님", "커서가 표(<table>) 내부에 있어야 합니다.");
				return null;
			}

			// 파일명(base) 추출: 예) chapter-01_table_3
			Object tf = (mpart != null) ? mpart.getTransientData().get("currentFile") : null;
			// Fallback when no current file is known, giving ids like "table_table_1".
			String baseName = "table";
			if (tf instanceof IFile) {
				String name = ((IFile) tf).getName();
				int dot = name.lastIndexOf('.');
				// With dot > 0, a name that starts with '.' keeps its full text. For example,
				// "chapter-01.xhtml" gives "chapter-01".
				baseName = dot > 0 ? name.substring(0, dot) : name;
			}

			// 같은 base + "_table_" 패턴 중 최대값 찾기
			String docText = doc.get();
			// Numbering continues after the highest index, not the count. With _table_1 and
			// _table_4 present, the new id is _table_5; gaps are not reused.
			int maxIdx = findMaxTableIndex(docText, baseName);
			String newId = baseName + "_table_" + (maxIdx + 1);

			// 본문 추출 후 id/ID 교정(있으면 교체, 없으면 추가)
			String tableHtml = doc.get(ctx.tableStart, ctx.tableEnd - ctx.tableStart);
			String tableWithNewId = ensureTableId(tableHtml, newId);

			// 원문 바로 뒤에 개행 포함하여 삽입
			int insertAt = ctx.tableEnd; // 원문 끝 직후
			String payload = "\n" + tableWithNewId + "\n";
			doc.replace(insertAt, 0, payload);

		} catch (Exception e) {
			MessageDialog.openError(shell, "실패", "표 복제 중 오류: " + e.getMessage());
		}
		return null;
	}

	/** 문서 전체에서 base_table_{n}의 최대 n을 찾아 반환 (없으면 0) */
	private static int findMaxTableIndex(String text, String base) {
		// quote() makes dots and other regex characters in the file name match literally. Only
		// double-quoted ids on <table tags are counted.
		java.util.regex.Pattern p = java.util.regex.Pattern.compile("<table[^>]*\\bid\\s*=\\s*\"" + // id="...
										java.util.regex.Pattern.quote(base) + "_table_(\\d+)\"", java.util.regex.Pattern.CASE_INSENSITIVE
																						| java.util.regex.Pattern.DOTALL);
		java.util.regex.Matcher m = p.matcher(text);
		int max = 0;
		while (m.find()) {
			try {
				// A digit run beyond int range throws and is skipped.
				int n = Integer.parseInt(m.group(1));
				if (n > max)
					max = n;
			} catch (NumberFormatException ignore) {
			}
		}
		return max;
	}

	/** 시작 태그의 id를 newId로 교체/삽입 */
	private static String ensureTableId(String tableHtml, String newId) {
		// A '>' inside a quoted attribute value would end the start tag too early.
		int gt = tableHtml.indexOf('>'); // 첫 '>'를 시작 태그의 끝으로 간주
		if (gt < 0)
			return tableHtml;
		String open = tableHtml.substring(0, gt + 1);
		String rest = tableHtml.substring(gt + 1);

		// 기존 id 교체
		java.util.regex.Pattern idAttr = java.util.regex.Pattern.compile("(?i)\\bid\\s*=\\s*\"([^\"]*)\"");
		java.util.regex.Matcher m = idAttr.matcher(open);
		if (m.find()) {
			// quoteReplacement keeps '$' or '\' in newId from being read as group references.
			String replaced = m.replaceFirst("id=\"" + java.util.regex.Matcher.quoteReplacement(newId) + "\"");
			return replaced + rest;
		}

		// id 없으면 "<table" 바로 뒤에 추가
		String openTrim = open.trim();
		// Trimming allows leading whitespace before "<table".
		if (openTrim.regionMatches(true, 0, "<table", 0, 6)) {
			// 앞쪽 공백을 건너뛴 위치의 "<table"(대소문자 무관) 바로 뒤
			int insertPos = open.indexOf(openTrim) + 6;
			// 공백 한 칸 보장
			String prefix = open.substring(0, insertPos);
			String suffix = open.substring(insertPos);
			if (!suffix.startsWith(" "))
				suffix = " " + suffix;
			// For example, "<table class=\"x\">" becomes "<table id=\"t_table_2\" class=\"x\">",
			// and "<table>" becomes "<table id=\"t_table_2\" >".
			String withId = prefix + suffix.replaceFirst("\\s*", " id=\""
							+ java.util.regex.Matcher.quoteReplacement(newId) + "\" ");
			return withId + rest;
		} else {
			// 태그 형태가 이상하면 단순 치환 시도
			return open.replaceFirst("(?i)<table", "<table id=\"" + java.util.regex.Matcher.quoteReplacement(newId) + "\"") + rest;
		}
	}
}
