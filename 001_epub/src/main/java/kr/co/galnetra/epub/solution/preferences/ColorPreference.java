/*
 * Keeps a most-recent-first list of up to ten HSV colors in the instance-scope preference node.
 * The list is stored as one string: each color is a comma-joined triple, and colors are separated
 * by semicolons. saveColor rewrites and flushes that string, and getRecentColors parses it back.
 */
package kr.co.galnetra.epub.solution.preferences;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

// 컬러 팔레트의 최근 색상 (최근 것이 앞, 최대 10개, "h,s,v;h,s,v" 로 저장)
public class ColorPreference {
	private static final String KEY_RECENT = "color.recent";
	private static final int MAX_RECENT = 10;

	private static Preferences node() {
		return InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");
	}

	public static List<float[]> getRecentColors() {
		List<float[]> colors = new ArrayList<>();
		for (String entry : node().get(KEY_RECENT, "").split(";")) {
			String[] v = entry.split(",");
			// Entries that don't split into exactly three parts are skipped, including the single
			// empty piece that an unset key gives.
			if (v.length == 3) {
				colors.add(new float[] { Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]) });
			}
		}
		return colors;
	}

	public static void saveColor(float[] hsv) {
		String color = hsv[0] + "," + hsv[1] + "," + hsv[2];
		StringBuilder recent = new StringBuilder(color);
		int count = 1;
		for (String entry : node().get(KEY_RECENT, "").split(";")) {
			// The order of the short-circuit tests matters: count only advances for kept entries,
			// so a skipped duplicate doesn't use a slot. count starts at 1 for the new color, so
			// at most 9 older entries follow, 10 in total.
			if (!entry.isEmpty() && !entry.equals(color) && count++ < MAX_RECENT) {
				recent.append(';').append(entry);
			}
		}
		node().put(KEY_RECENT, recent.toString());
		try {
			node().flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}
}
