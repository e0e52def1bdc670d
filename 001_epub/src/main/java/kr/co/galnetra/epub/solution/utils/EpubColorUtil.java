/*
 * Turns CSS color text into SWT RGB values and measures the WCAG contrast ratio between two of
 * them. It also converts HSV triples, such as those ColorPreference stores, into RGB.
 */
package kr.co.galnetra.epub.solution.utils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.graphics.RGB;

public class EpubColorUtil {

	// CSS 색 이름 (CssAnalyzer 가 background 에서 꺼내는 이름들)
	private static final Map<String, String> NAMED = Map.ofEntries(Map.entry("white", "#ffffff"), Map.entry("black", "#000000"),
			Map.entry("red", "#ff0000"), Map.entry("green", "#008000"), Map.entry("blue", "#0000ff"), Map.entry("gray", "#808080"),
			Map.entry("grey", "#808080"), Map.entry("yellow", "#ffff00"), Map.entry("navy", "#000080"), Map.entry("silver", "#c0c0c0"),
			Map.entry("maroon", "#800000"), Map.entry("purple", "#800080"), Map.entry("lime", "#00ff00"), Map.entry("olive", "#808000"),
			Map.entry("teal", "#008080"), Map.entry("aqua", "#00ffff"), Map.entry("fuchsia", "#ff00ff"), Map.entry("orange", "#ffa500"));

	private static final Pattern RGB_FUNC = Pattern.compile("(?i)rgba?\\(\\s*(\\d+)\\s*[ ,]\\s*(\\d+)\\s*[ ,]\\s*(\\d+).*\\)");

	/** CSS 색 값(#rgb, #rrggbb, #rrggbbaa, rgb(), rgba(), 색 이름)을 RGB 로. 알 수 없으면 null */
	public static RGB parseCssColor(String css) {
		if (css == null)
			return null;
		// The value is lowercased, trimmed and stripped of !important, then a known color name is
		// swapped for its hex form: "Red !important" becomes #ff0000.
		String c = css.trim().toLowerCase().replace("!important", "").trim();
		c = NAMED.getOrDefault(c, c);
		if (c.matches("#[0-9a-f]{3,4}")) {
			// Each short hex digit is scaled by 17, so #f80 gives 255, 136, 0. A fourth alpha
			// digit is ignored, as are the last two digits of #rrggbbaa.
			return new RGB(Integer.parseInt(c.substring(1, 2), 16) * 17, Integer.parseInt(c.substring(2, 3), 16) * 17,
					Integer.parseInt(c.substring(3, 4), 16) * 17);
		}
		if (c.matches("#[0-9a-f]{6}([0-9a-f]{2})?")) {
			return new RGB(Integer.parseInt(c.substring(1, 3), 16), Integer.parseInt(c.substring(3, 5), 16),
					Integer.parseInt(c.substring(5, 7), 16));
		}
		Matcher m = RGB_FUNC.matcher(c);
		if (m.matches()) {
			// Only integer components are read, each capped at 255; percentages or decimals don't
			// match and give null.
			return new RGB(Math.min(255, Integer.parseInt(m.group(1))), Math.min(255, Integer.parseInt(m.group(2))),
					Math.min(255, Integer.parseInt(m.group(3))));
		}
		return null;
	}

	/** WCAG 명도 대비 비율 (1 ~ 21) */
	public static double contrastRatio(RGB a, RGB b) {
		double la = relativeLuminance(a);
		double lb = relativeLuminance(b);
		// The 0.05 offsets keep the ratio finite for black: white against black gives 1.05 / 0.05
		// = 21.
		return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
	}

	// 상대 명도 (WCAG 공식)
	private static double relativeLuminance(RGB rgb) {
		return 0.2126 * channel(rgb.red) + 0.7152 * channel(rgb.green) + 0.0722 * channel(rgb.blue);
	}

	private static double channel(int v) {
		double c = v / 255.0;
		return (c <= 0.03928) ? (c / 12.92) : Math.pow((c + 0.055) / 1.055, 2.4);
	}

	// 색상 변환 (HSV: H 0~360, S/V 0~1)
	public static RGB hsvToRGB(float[] hsv) {
		return hsvToRgb(hsv[0], hsv[1], hsv[2]);
	}

	public static RGB hsvToRgb(float h, float s, float v) {
		// Saturation and value are clamped to 0..1, but hue is passed on unchanged, so it must
		// already lie within 0..360 for the SWT constructor.
		return new RGB(h, Math.max(0f, Math.min(1f, s)), Math.max(0f, Math.min(1f, v)));
	}
}
