/*
 * Popup-menu handler that casts the injected part's object to EpubOpfSpinePart and asks it to
 * remove the selected item.
 */
package kr.co.galnetra.epub.solution.handlers;

import kr.co.galnetra.epub.solution.parts.EpubOpfSpinePart;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;

// EPUB 목차보기(EpubOpfSpinePart) 팝업 메뉴: 항목 삭제
public class EpubOpfSpineRemoveItemHandler {
	@Execute
	public void execute(MPart part) {
		((EpubOpfSpinePart) part.getObject()).removeItem();
	}
}
