/*
 * Shows the WCAG result part by its id and returns its WcagResultViewPart. It throws
 * IllegalStateException if the part cannot be shown, has no object yet, or holds another type.
 */
package kr.co.galnetra.epub.solution.wcag.ui;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public final class WcagViewOpener
{
	private WcagViewOpener() {}

	/**
	 * Must equal the part's element id in the application model, since showPart looks the part up
	 * by it.
	 */
	public static final String WCAG_VIEW_ID = "kr.co.galnetra.epub.solution.wcag.ui.wcagResult";

	public static WcagResultViewPart openResultView(EPartService partService)
	{
		MPart part = partService.showPart(WCAG_VIEW_ID, EPartService.PartState.ACTIVATE);

		if (part == null)
		{
			throw new IllegalStateException("WCAG Result ViewPart를 showPart 할 수 없습니다: " + WCAG_VIEW_ID);
		}

		Object obj = part.getObject();

		if (obj instanceof WcagResultViewPart)
		{
			return (WcagResultViewPart) obj;
		}

		// obj == null 인 경우: Part는 열렸지만 ViewPart 객체가 아직 생성/attach 안 된 상태
		if (obj == null)
		{
			throw new IllegalStateException("WCAG Part는 열렸으나 객체가 아직 생성되지 않았습니다(렌더링 지연)." );
		}
		else
		{
			throw new IllegalStateException("WCAG Part 객체 타입이 예상과 다릅니다: " + obj.getClass().getName());
		}
	}
}
