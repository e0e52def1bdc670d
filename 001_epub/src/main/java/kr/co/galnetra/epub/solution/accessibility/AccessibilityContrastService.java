package kr.co.galnetra.epub.solution.accessibility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.galnetra.epub.solution.utils.EpubColorUtil;

import org.eclipse.swt.graphics.RGB;

/**
 * Text 폴더의 XHTML 이 링크한 CSS 규칙마다 글자색/배경색의 명도 대비를 계산한다.
 * 글자색이 없으면 검정, 배경색이 없으면 CSS 의 기본 배경색(body, :root, 없으면 흰색)으로 본다.
 * WCAG AA 일반 텍스트 기준 4.5:1 이상이면 PASS.
 */
public class AccessibilityContrastService {

	private static final double AA_NORMAL = 4.5;

	public static List<CssContrastResult> scanTextFolderWithContrast(File textDir) throws Exception {
		List<CssContrastResult> results = new ArrayList<>();
		for (CssColorInfo info : EpubCssAccessibilityScanner.scanTextFolder(textDir)) {
			String text = info.getTextColor() == null ? "#000000" : info.getTextColor();
			String bg = info.getBackgroundColor();
			RGB bgRgb = EpubColorUtil.parseCssColor(bg);
			if (bgRgb == null) {
				bg = CssAnalyzer.extractDefaultBackgroundColor(new File(info.getCssFile()));
				bgRgb = EpubColorUtil.parseCssColor(bg);
			}
			RGB textRgb = EpubColorUtil.parseCssColor(text);
			if (textRgb == null || bgRgb == null) {
				continue; // 계산할 수 없는 색 (그라데이션, hsl 등)
			}
			double ratio = EpubColorUtil.contrastRatio(textRgb, bgRgb);
			results.add(new CssContrastResult(info.getXhtmlFile(), info.getCssFile(), info.getSelector(), text, bg, ratio,
					ratio >= AA_NORMAL));
		}
		return results;
	}
}
