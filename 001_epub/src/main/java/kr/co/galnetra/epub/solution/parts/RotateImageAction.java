/*
 * Runs two part calls on the node captured at construction, rotatePreviewImage then
 * openPreviewPartFromImage; the live tree selection only decides whether anything happens.
 */
package kr.co.galnetra.epub.solution.parts;

import kr.co.galnetra.epub.menu.ExplorerNode;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

class RotateImageAction extends Action {
	private final ProjectExplorerPart part;
	private final TreeViewer viewer;
	/**
	 * Fixed when the menu is built and cast to ExplorerNode on each run.
	 */
	private final Object selected;

	RotateImageAction(ProjectExplorerPart part, String text, TreeViewer viewer, Object selected) {
		super(text);
		this.part = part;
		this.viewer = viewer;
		this.selected = selected;
	}

	@Override
	public void run() {
		IStructuredSelection sel = viewer.getStructuredSelection();
		if (sel.isEmpty()) {
			return;
		}

		// 4-1) 화면용 회전 갱신
		part.rotatePreviewImage((ExplorerNode) selected);

		// 4-2) 미리보기 파트 열기
		part.openPreviewPartFromImage((ExplorerNode) selected);
	}
}
