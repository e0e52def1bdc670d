/*
 * Rule-based scanner that colours tags dark magenta and quoted strings blue.
 */
package kr.co.galnetra.epub.solution.configures;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class XMLTagScanner extends RuleBasedScanner {

	/**
	 * Must be constructed on the SWT UI thread, because Display.getCurrent() returns null
	 * elsewhere.
	 */
	public XMLTagScanner() {
		IToken xmlTag = new Token(
				new TextAttribute(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_MAGENTA)));
		IToken xmlAttr = new Token(
				new TextAttribute(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE)));

		IRule[] rules = new IRule[2];
		// 태그 규칙 : <으로 시작해서 >로 끝나는 규칙
		rules[0] = new SingleLineRule("<", ">", xmlTag);
		// 문자열 규칙 : "으로 시작해서 "로 끝나는 규칙
		rules[1] = new SingleLineRule("\"", "\"", xmlAttr, '\\');
		setRules(rules);
	}
}
