/*
 * Describes one accessibility metadata property expected in the package document: its meta
 * property name, a display label, whether it is required, and the value to offer by default.
 */
package kr.co.galnetra.epub.solution.accessibility;

import java.util.ArrayList;
import java.util.List;

public class MetaDef {

	private final String property; // <meta property="...">
	private final String label; // UI에 표시할 이름
	private final boolean required; // 필수 여부
	private final String defaultValue; // 기본값

	public MetaDef(String property, String label, boolean required, String defaultValue) {
		this.property = property;
		this.label = label;
		this.required = required;
		this.defaultValue = defaultValue;
	}

	public String getProperty() {
		return property;
	}

	public String getLabel() {
		return label;
	}

	public boolean isRequired() {
		return required;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Returns a new list on each call, so callers may change it. All five entries are required;
	 * accessibilityFeature's default holds four values separated by semicolons, and
	 * accessibilitySummary has an empty default.
	 */
	public static List<MetaDef> getDefaults() {
		List<MetaDef> list = new ArrayList<>();
		list.add(new MetaDef("schema:accessMode", "접근 모드(accessMode)", true, "textual"));
		list.add(new MetaDef("schema:accessModeSufficient", "충분한 접근 모드(accessModeSufficient)", true, "textual"));
		list.add(new MetaDef("schema:accessibilityFeature", "접근성 기능(accessibilityFeature)", true,
				"tableOfContents;readingOrder;structuralNavigation;alternativeText"));
		list.add(new MetaDef("schema:accessibilityHazard", "접근성 위험요인(accessibilityHazard)", true, "none"));
		list.add(new MetaDef("schema:accessibilitySummary", "접근성 요약(accessibilitySummary)", true, ""));
		return list;
	}
}
