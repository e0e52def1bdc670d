/*
 * Binds each public static String field to the key of the same name in the messages bundle through
 * NLS when the class loads.
 */
package kr.co.galnetra.epub.solution.utils;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "kr.co.galnetra.epub.solution.utils.messages";

	public static String language_select;
	public static String language_korean;
	public static String language_english;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
