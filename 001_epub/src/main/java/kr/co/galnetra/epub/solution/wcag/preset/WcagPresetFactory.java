/*
 * Maps each preset to the rule checks it runs and to the quick fixes offered for its issues. Both
 * methods build new rule and fix objects on every call, so each caller gets its own set.
 */
package kr.co.galnetra.epub.solution.wcag.preset;

import java.util.List;

import kr.co.galnetra.epub.solution.wcag.engine.WcagRule;
import kr.co.galnetra.epub.solution.wcag.engine.rules.RuleHeadingJump;
import kr.co.galnetra.epub.solution.wcag.engine.rules.RuleHtmlLang;
import kr.co.galnetra.epub.solution.wcag.engine.rules.RuleImgAltAndCaption;
import kr.co.galnetra.epub.solution.wcag.engine.rules.RuleManifestImageMediaType;
import kr.co.galnetra.epub.solution.wcag.engine.rules.RuleNavTocLandmarks;
import kr.co.galnetra.epub.solution.wcag.engine.rules.RuleScriptedProperty;
import kr.co.galnetra.epub.solution.wcag.quickfix.FixAddMissingAlt;
import kr.co.galnetra.epub.solution.wcag.quickfix.FixAddNavLandmarks;
import kr.co.galnetra.epub.solution.wcag.quickfix.FixOpfImageJpgToJpeg;
import kr.co.galnetra.epub.solution.wcag.quickfix.QuickFixRegistry;

public class WcagPresetFactory {

	/**
	 * KPF gets all six rules, KYOBO drops the scripted-property rule, KDP also drops the nav
	 * landmarks rule, and CUSTOM or any other value gets only the image alt and html lang rules.
	 * The List.of results are unmodifiable, and a null preset throws NullPointerException at the
	 * switch.
	 */
	public static List<WcagRule> rulesFor(WcagPreset preset) {
		switch (preset) {
		case KPF:
			return List.of(new RuleManifestImageMediaType(), new RuleNavTocLandmarks(), new RuleImgAltAndCaption(),
					new RuleHtmlLang(), new RuleHeadingJump(), new RuleScriptedProperty());
		case KYOBO:
			return List.of(new RuleManifestImageMediaType(), new RuleNavTocLandmarks(), new RuleImgAltAndCaption(),
					new RuleHtmlLang(), new RuleHeadingJump());
		case KDP:
			return List.of(new RuleManifestImageMediaType(), new RuleImgAltAndCaption(), new RuleHtmlLang(),
					new RuleHeadingJump());
		case CUSTOM:
		default:
			return List.of(new RuleImgAltAndCaption(), new RuleHtmlLang());
		}
	}

	/**
	 * Every preset gets the alt and jpg-to-jpeg fixes. The landmarks fix is added only for KPF and
	 * KYOBO, which are the presets whose rule list includes the nav landmarks rule.
	 */
	public static QuickFixRegistry quickFixFor(WcagPreset preset) {
		QuickFixRegistry r = new QuickFixRegistry();
		// 기본 Quick Fix
		r.register(new FixAddMissingAlt());
		r.register(new FixOpfImageJpgToJpeg());
		// KPF/교보: nav landmarks 생성
		if (preset == WcagPreset.KPF || preset == WcagPreset.KYOBO) {
			r.register(new FixAddNavLandmarks());
		}
		return r;
	}
}
