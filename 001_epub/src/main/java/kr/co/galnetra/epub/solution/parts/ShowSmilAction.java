/*
 * Hands the first selected tree node to the EpubPartManager singleton's moveSmilPart, with the
 * part's application, part service and model service; an empty selection does nothing.
 */
package kr.co.galnetra.epub.solution.parts;

import kr.co.galnetra.epub.managers.EpubPartManager;
import kr.co.galnetra.epub.menu.ExplorerNode;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

class ShowSmilAction extends Action {
	private final ProjectExplorerPart part;
	private final TreeViewer viewer;

	ShowSmilAction(ProjectExplorerPart part, String text, TreeViewer viewer) {
		super(text);
		this.part = part;
		this.viewer = viewer;
	}

	@Override
	public void run() {
		IStructuredSelection sel = viewer.getStructuredSelection();
		Object selected = sel.getFirstElement();
		if (selected != null) {

			// The element is cast as-is, so the first selected element has to be an ExplorerNode.
			EpubPartManager.getInstance().moveSmilPart(part.application,
					part.partService,
					part.modelService,
					(ExplorerNode) selected);

		}
	}
}
