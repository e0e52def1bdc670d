package kr.co.galnetra.epub.solution.quote;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class QuoteAnalyzeService {

	/**
	 * 텍스트 폴더 내 XHTML 파일을 스캔하여
	 * 일반 텍스트 영역 안의 큰따옴표( " )만 찾아서 QuoteIssue 목록으로 반환
	 */
	public static List<QuoteIssue> analyzeTextFolder(File textFolder) throws Exception {
		List<QuoteIssue> issues = new ArrayList<>();

		// Only files directly in this folder whose names end in .xhtml, in any case, are scanned.
		// A path that is not a readable directory gives null, and the method returns an empty
		// list.
		File[] files = textFolder.listFiles((dir, name) ->
				name.toLowerCase().endsWith(".xhtml")
		);
		if (files == null)
			return issues;

		for (File file : files) {
			analyzeFile(file, issues);
		}
		return issues;
	}

	/**
	 * XHTML 파일을 문자 단위로 로딩하면서
	 * - 태그(<...>)는 변환 대상에서 제외
	 * - 일반 텍스트 영역만 before/after 검사
	 */
	private static void analyzeFile(File file, List<QuoteIssue> issues) throws Exception {
		// The whole file is read as UTF-8, and malformed bytes throw.
		String html = Files.readString(file.toPath(), StandardCharsets.UTF_8);

		boolean insideTag = false;
		// Lines are 1-based and counted as each newline is read. A text run that begins with a
		// newline therefore reports the following line.
		int lineNumber = 1;
		StringBuilder textBuffer = new StringBuilder();
		int textStartLine = 1;

		for (int i = 0; i < html.length(); i++) {
			char ch = html.charAt(i);

			// 줄 번호 계산
			if (ch == '\n')
				lineNumber++;

			// <...> 태그 컨텐츠가 아닌 상태인지 체크
			if (ch == '<') {
				// Each run of text between tags becomes at most one issue, covering the whole run
				// rather than a single quote.
				if (textBuffer.length() > 0) {
					addIssueIfNeeded(file, issues, textStartLine, textBuffer.toString());
					textBuffer.setLength(0);
				}
				insideTag = true;
			} else if (ch == '>') {
				insideTag = false;
				textStartLine = lineNumber; // 여기서 실제 텍스트 시작
			} else if (!insideTag) {
				// 일반 텍스트
				if (textBuffer.length() == 0) {
					textStartLine = lineNumber;
				}
				textBuffer.append(ch);
			}
		}

		// 파일 끝까지 도달
		if (textBuffer.length() > 0) {
			addIssueIfNeeded(file, issues, textStartLine, textBuffer.toString());
		}
	}

	private static void addIssueIfNeeded(
			File file,
			List<QuoteIssue> issues,
			int lineNumber,
			String text) {
		// Whitespace-only runs are skipped, and reported text is trimmed.
		String trimmed = text.trim();
		if (trimmed.isEmpty())
			return;

		// 텍스트에 따옴표 하나라도 없으면 패스
		if (!trimmed.contains("\""))
			return;

		// after는 " -> “ ” 로만 변환
		String after = convertQuotes(trimmed);

		issues.add(new QuoteIssue(
				file.getAbsolutePath(),
				file.getName(),
				lineNumber,
				trimmed,
				after
		));
	}

	/**
	 * textFolder 하위 모든 xhtml 파일의
	 * 일반 텍스트 영역(beforeText) <" ... ">만
	 * “...”로 바꿔서 다시 저장.
	 */
	public static void convertAll(File textFolder) throws Exception {
		File[] files = textFolder.listFiles((dir, name) ->
				name.toLowerCase().endsWith(".xhtml"));
		if (files == null)
			return;

		for (File file : files) {
			String html = Files.readString(file.toPath(), StandardCharsets.UTF_8);

			// ★ 텍스트 노드 안의 직선 따옴표만 변환 (태그/속성 제외)
			String converted = convertTextNodeQuotesOnly(html);

			// A file is rewritten only when a quote changed, so unchanged files keep their
			// modification time.
			if (!html.equals(converted)) {
				Files.writeString(file.toPath(), converted, StandardCharsets.UTF_8);
			}
		}
	}
    
    private static String convertTextNodeQuotesOnly(String html) {
        StringBuilder result = new StringBuilder(html.length());
        boolean insideTag = false;
        // The open/close toggle runs across the whole file, not per text run. With a"b then "c",
        // an odd count in the first run flips the next: a“b, then ”c“.
        boolean openQuote = true; // 토글 시작

        for (int i = 0; i < html.length(); i++) {
            char ch = html.charAt(i);

            if (ch == '<') {
                insideTag = true;
                result.append(ch);
            } else if (ch == '>') {
                insideTag = false;
                result.append(ch);
            } else if (!insideTag && ch == '\"') {
                // 태그 바깥 텍스트 영역일 때만 따옴표 변환
                result.append(openQuote ? '“' : '”');
                openQuote = !openQuote;
            } else {
                // 태그/속성/텍스트 기타 모두 그대로 복사
                result.append(ch);
            }
        }

        return result.toString();
    }

	/** " 를 번갈아가며 “ ” 로 치환 */
	private static String convertQuotes(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		// Here the toggle restarts for each run, so this preview can differ from what convertAll
		// writes after a run with an odd quote count.
		boolean openQuote = true;

		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '\"') {
				sb.append(openQuote ? '“' : '”');
				openQuote = !openQuote;
			} else {
				sb.append(ch);
			}
		}

		return sb.toString();
	}
}
