/*
 * Mutable value holder for one table found in a parsed page, pairing the source file with its id,
 * class, caption text and style; each field can be read and replaced through its getter and
 * setter.
 */
package kr.co.galnetra.epub.solution.accessibility;

import java.io.File;

public class TableRow {
	/**
	 * The page file the table was read from.
	 */
	private File file;
	private String id;				// 테이블 ID
	private String className;	// 테이블 Class 속성값
	private String caption;		// 테이블 Caption 텍스트
	private String style;			// 테이블 Style 속성값

	public TableRow(File file, String id, String className, String caption, String style) {
		this.file = file;
		this.id = id;
		this.className = className;
		this.caption = caption;
		this.style = style;
	}

	public File getFile() {
		return file;
	}

	public String getId() {
		return id;
	}

	public String getClassName() {
		return className;
	}

	public String getCaption() {
		return caption;
	}

	public String getStyle() {
		return style;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setStyle(String style) {
		this.style = style;
	}

}
