package kr.co.galnetra.epub.solution.wcag.ui;

/**
 * 이 인터페이스는 Issue(anchorId/target)를 에디터/뷰에서 이동·하이라이트하기 위한 공통 계약임.
 */
public interface IAnchorJumpable
{
	/**
	 * 지정한 anchorId(또는 selector)로 문서의 대상 요소로 이동함.
	 */
	void jumpTo(String anchorId, String fallbackSelector);

	/**
	 * 지정한 anchorId 요소에 레벨 하이라이트를 적용함.
	 */
	void highlight(String anchorId, String level);
}
