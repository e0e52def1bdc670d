/*
 * Holds one straight-quote finding from QuoteAnalyzeService as final fields: the file's absolute
 * path and name, the line where the text run starts, and the trimmed text before and after quotes
 * become curly pairs.
 */
package kr.co.galnetra.epub.solution.quote;

public class QuoteIssue {
	private final String filePath;
	private final String fileName;
	private final int lineNumber;
	private final String beforeText;
	private final String afterText;

	public QuoteIssue(String filePath, String fileName, int lineNumber,
                      String beforeText, String afterText) {
		this.filePath = filePath;
		this.fileName = fileName;
		this.lineNumber = lineNumber;
		this.beforeText = beforeText;
		this.afterText = afterText;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public String getBeforeText() {
		return beforeText;
	}

	public String getAfterText() {
		return afterText;
	}
}
