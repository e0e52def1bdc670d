package kr.co.galnetra.epub.solution.ui;

// XHTML 의 id 가 있는 글 요소 하나 (음성 변환 표의 한 줄)
public class PageElement {
	private final String tag;
	private final String id;
	private final String content;
	private String mp3FileName;
	private String status = "미완료";

	public PageElement(String tag, String id, String content) {
		this.tag = tag;
		this.id = id;
		this.content = content;
	}

	public String getTag() {
		return tag;
	}

	public String getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public String getMp3FileName() {
		return mp3FileName;
	}

	public void setMp3File(String mp3FileName) {
		this.mp3FileName = mp3FileName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	// 읽을 글이 있어야 TTS 로 바꿀 수 있다
	public boolean isTextConvertible() {
		return !content.isBlank();
	}
}
