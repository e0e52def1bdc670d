package kr.co.galnetra.epub.solution.ui;

import java.io.File;

// 출판된 EPUB 목록(EpubTableViewerPart)의 한 줄: 번호, 파일명, 날짜, 파일
// 열기/유효성검증/접근성검증 글자는 줄마다 버튼으로 그려진다
public class EpubItem {
	private final int no;
	private final String epub;
	private final String date;
	private final File file;

	public EpubItem(int no, String epub, String date, String open, String validate, String accessibility, File file) {
		this.no = no;
		this.epub = epub;
		this.date = date;
		this.file = file;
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

	public File getFile() {
		return file;
	}
}
