/*
 * Defines the rule presets, each with a display label string.
 */
package kr.co.galnetra.epub.solution.wcag.preset;

public enum WcagPreset {
	KPF("진흥원(KPF)"), KYOBO("교보"), KDP("Amazon KDP"), CUSTOM("사용자 정의");
	public final String label;

	WcagPreset(String label) {
		this.label = label;
	}
}
