package kr.co.galnetra.epub.solution.utils;

import org.eclipse.swt.graphics.RGB;

// 색상 변환 (HSV: H 0~360, S/V 0~1)
public class EpubColorUtil {

	public static RGB hsvToRGB(float[] hsv) {
		return hsvToRgb(hsv[0], hsv[1], hsv[2]);
	}

	public static RGB hsvToRgb(float h, float s, float v) {
		return new RGB(h, Math.max(0f, Math.min(1f, s)), Math.max(0f, Math.min(1f, v)));
	}
}
