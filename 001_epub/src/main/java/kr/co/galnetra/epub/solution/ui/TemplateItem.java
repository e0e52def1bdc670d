package kr.co.galnetra.epub.solution.ui;

// 번들 템플릿 목록의 한 줄 (파일명, 표시 이름, 분류)
public class TemplateItem {
	public String fileName;
	public String displayName;
	public String category;

	public TemplateItem(String fileName, String displayName, String category) {
		this.fileName = fileName;
		this.displayName = displayName;
		this.category = category;
	}

	// 템플릿 목록 트리에 보이는 이름
	@Override
	public String toString() {
		return displayName;
	}
}
