/*
 * Language handler fixed to Korean.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.util.Locale;

public class SetKoreanHandler extends SetLanguageHandler {
	public SetKoreanHandler() {
		super(Locale.KOREAN);
	}
}
