package kr.co.galnetra.epub.solution.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

public class Mp3Util {

	// mp3 재생 길이(ms): 모든 프레임의 길이를 더한다 (VBR 도 맞다)
	public static long getDurationMillis(File file) throws Exception {
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			Bitstream bs = new Bitstream(in);
			double ms = 0;
			for (Header h; (h = bs.readFrame()) != null; bs.closeFrame()) {
				ms += h.ms_per_frame();
			}
			bs.close();
			return Math.round(ms);
		}
	}

	// 파일 이름에 쓸 수 있는 글자만 남기고 max 자로 자른다
	public static String safeBase(String text, int max) {
		String s = text.strip().replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
		if (s.length() > max) s = s.substring(0, max);
		return s.isEmpty() ? "tts" : s;
	}
}
