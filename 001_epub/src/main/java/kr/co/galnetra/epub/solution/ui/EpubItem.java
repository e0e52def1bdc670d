package kr.co.galnetra.epub.solution.ui;

import java.io.File;

// 출판된 EPUB 목록의 한 줄 (TableLabelProvider 가 번호, 이름, 날짜를 보여 준다)
public class EpubItem {
	private final int no;
	private final String epub;
	private final String date;

	public EpubItem(int no, String epub, String date, String open, String validate, String accessibility, File file) {
		this.no = no;
		this.epub = epub;
		this.date = date;
	}

	public int getNo() {
		return no;
	}

	public String getEpub() {
		return epub;
	}

	public String getDate() {
		return date;
	}
}
