package kr.co.galnetra.epub.solution.accessibility;

import java.io.File;

public class ImageRow {
	private final File file;
	private final int index;		// 파일 안에서 몇 번째 img 인지
	private final String src;		// img src
	private final String id;		// src 파일명(확장자 제외)
	private String alt;				// 대체 텍스트
	private final String role;		// role 속성값
	private final String ariaHidden;	// aria-hidden 속성값

	public ImageRow(File file, int index, String src, String id, String alt, String role, String ariaHidden) {
		this.file = file;
		this.index = index;
		this.src = src;
		this.id = id;
		this.alt = alt;
		this.role = role;
		this.ariaHidden = ariaHidden;
	}

	public File getFile() {
		return file;
	}

	public int getIndex() {
		return index;
	}

	public String getSrc() {
		return src;
	}

	public String getId() {
		return id;
	}

	public String getAlt() {
		return alt;
	}

	public void setAlt(String alt) {
		this.alt = alt;
	}

	public String getRole() {
		return role;
	}

	public String getAriaHidden() {
		return ariaHidden;
	}

	// 장식용 이미지(role=presentation/none, aria-hidden=true)는 대체 텍스트가 없어도 된다
	public boolean isDecorative() {
		return "presentation".equals(role) || "none".equals(role) || "true".equals(ariaHidden);
	}
}
