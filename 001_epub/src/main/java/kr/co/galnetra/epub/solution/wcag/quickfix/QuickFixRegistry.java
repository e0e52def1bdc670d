/*
 * Keeps an ordered list of quick fixes and filters it for a given issue.
 */
package kr.co.galnetra.epub.solution.wcag.quickfix;

import java.util.ArrayList;
import java.util.List;

import kr.co.galnetra.epub.solution.wcag.model.WcagIssue;

public class QuickFixRegistry {
	private final List<IQuickFix> fixes = new ArrayList<>();

	public QuickFixRegistry register(IQuickFix fix) {
		fixes.add(fix);
		return this;
	}

	/**
	 * Returns a new list in registration order, with one entry for each registered fix whose
	 * isApplicable accepts the issue. Registering the same fix twice lists it twice.
	 */
	public List<IQuickFix> getApplicable(WcagIssue issue) {
		List<IQuickFix> out = new ArrayList<>();
		for (IQuickFix f : fixes)
			if (f.isApplicable(issue))
				out.add(f);
		return out;
	}

	/**
	 * Registers all three fixes regardless of preset, unlike WcagPresetFactory.quickFixFor.
	 */
	public static QuickFixRegistry defaultRegistry() {
		return new QuickFixRegistry().register(new FixAddMissingAlt()).register(new FixOpfImageJpgToJpeg())
				.register(new FixAddNavLandmarks());
	}
}
