/*
 * Language handler fixed to English.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.util.Locale;

public class SetEnglishHandler extends SetLanguageHandler {
	public SetEnglishHandler() {
		super(Locale.ENGLISH);
	}
}
