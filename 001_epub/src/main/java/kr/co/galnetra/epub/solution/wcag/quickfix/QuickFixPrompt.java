/*
 * Holds a dialog title, a message and a default text that a fix asks the runner to show.
 */
package kr.co.galnetra.epub.solution.wcag.quickfix;

public class QuickFixPrompt {
	public final String title;
	public final String message;
	public final String defaultValue;

	public QuickFixPrompt(String title, String message, String def) {
		this.title = title;
		this.message = message;
		this.defaultValue = def;
	}
}
