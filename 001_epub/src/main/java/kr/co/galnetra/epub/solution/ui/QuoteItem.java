package kr.co.galnetra.epub.solution.ui;

// 명언 목록의 한 줄. 명언 표도 TableLabelProvider 로 그리므로 (No, 명언 = 번호, 이름 칸) EpubItem 의 모양을 따른다
public class QuoteItem extends EpubItem {

	public QuoteItem(int no, String quote) {
		super(no, quote, "", "", "", "", null);
	}

	public String getQuote() {
		return getEpub();
	}
}
