/*
 * Holds one parsed EPUBCheck message for display. Level, code and message are fixed, while file,
 * position and full path stay public and mutable.
 */
package kr.co.galnetra.epub.solution.ui;

// EPUBCheck 결과의 한 줄: ERROR(RSC-005): <epub>/OEBPS/Text/a.xhtml(12,5): 메시지
public class EpubErrorItem {
	private final int no;
	private final String level;
	private final String code;
	public String file;
	/**
	 * line and column are -1 when the source line had no position; under parseEpubErrorAll,
	 * fileFullPath carries the same text as file.
	 */
	public int line;
	public int column;
	private final String message;
	public String fileFullPath;

	public EpubErrorItem(int no, String level, String code, String file, int line, int column, String message, String fileFullPath) {
		this.no = no;
		this.level = level;
		this.code = code;
		this.file = file;
		this.line = line;
		this.column = column;
		this.message = message;
		this.fileFullPath = fileFullPath;
	}

	public int getNo() {
		return no;
	}

	public String getLevel() {
		return level;
	}

	public String getCode() {
		return code;
	}

	public String getFile() {
		return file;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}

	public String getMessage() {
		return message;
	}

	public String getFileFullPath() {
		return fileFullPath;
	}
}
