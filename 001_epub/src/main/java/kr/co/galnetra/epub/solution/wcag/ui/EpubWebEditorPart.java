/*
 * Scrolls a Browser page to a target element with a generated script that centres it and outlines
 * it in red for 1500 ms.
 */
package kr.co.galnetra.epub.solution.wcag.ui;

import org.eclipse.swt.browser.Browser;

// 웹 기반 에디터 파트: Browser에서 JS를 실행해 대상 요소로 이동함
public class EpubWebEditorPart implements IAnchorJumpable
{
	private Browser browser;

	/**
	 * anchorId 또는 selector/target으로 DOM 이동을 실행함.
	 */
	@Override
	public void jumpTo(String anchorId, String fallbackSelector)
	{
		// No browser, or a disposed one, means no jump.
		if (browser == null || browser.isDisposed())
			return;

		String js = buildJumpJs(anchorId, fallbackSelector);

		browser.execute(js);
	}

	@Override
	public void highlight(String anchorId, String level)
	{

	}

	private String buildJumpJs(String anchorId, String selector)
	{
		// A non-blank anchorId wins over the selector, and script errors are swallowed inside the
		// page.
		if (anchorId != null && !anchorId.isBlank())
		{
			return "(function(){"
				+ "  try {"
				+ "    var el = document.getElementById(" + jsQuote(anchorId) + ");"
				+ "    if(el){ el.scrollIntoView({behavior:'smooth', block:'center'}); el.style.outline='2px solid #EF4444'; setTimeout(()=>el.style.outline='',1500); return; }"
				+ "  } catch(e) {}"
				+ "})();";
		}

		// Only id selectors are used; any other selector gives an empty script.
		if (selector != null && selector.startsWith("#"))
		{
			return "(function(){"
				+ "  try {"
				+ "    var el = document.querySelector(" + jsQuote(selector) + ");"
				+ "    if(el){ el.scrollIntoView({behavior:'smooth', block:'center'}); el.style.outline='2px solid #EF4444'; setTimeout(()=>el.style.outline='',1500); }"
				+ "  } catch(e) {}"
				+ "})();";
		}

		return "";
	}

	private String jsQuote(String s)
	{
		// Backslashes are doubled before quotes are escaped, so the escapes added for quotes stay
		// single: a'b becomes 'a\'b'.
		return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}
}
