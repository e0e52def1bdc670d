package kr.co.galnetra.epub.smil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.galnetra.epub.solution.dialogs.SmilViewerDialog.SmilEntry;

// SMIL 의 <par> 를 (텍스트 id, mp3 경로) 목록으로 읽는다 (SmilNarrationPlayer 의 읽기를 쓴다)
public class SmilParser {

	public static List<SmilEntry> parse(File smilFile) {
		List<SmilEntry> list = new ArrayList<>();
		try {
			SmilNarrationPlayer reader = new SmilNarrationPlayer();
			reader.loadSmil(smilFile);
			for (SmilNarrationPlayer.Item item : reader.getItems()) {
				String src = item.textSrc();
				list.add(new SmilEntry(src.substring(src.indexOf('#') + 1), item.audioFile().getAbsolutePath()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
