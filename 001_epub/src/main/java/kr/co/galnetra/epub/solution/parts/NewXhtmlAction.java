/*
 * Asks for confirmation, then has the part add a new file under the parent node fixed at
 * construction.
 */
package kr.co.galnetra.epub.solution.parts;

import kr.co.galnetra.epub.menu.ExplorerNode;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

class NewXhtmlAction extends Action {
	private final ProjectExplorerPart part;
	private final TreeViewer viewer;
	private final ExplorerNode parentNode;

	NewXhtmlAction(ProjectExplorerPart part, String text, TreeViewer viewer, ExplorerNode parentNode) {
		super(text);
		this.part = part;
		this.viewer = viewer;
		this.parentNode = parentNode;
	}

	@Override
	public void run() {
		IStructuredSelection sel = viewer.getStructuredSelection();
		Object selected = sel.getFirstElement();
		// The selection only gates the action: an empty one does nothing, but the element itself
		// is never used, the target is always parentNode.
		if (selected != null) {
			boolean ok = MessageDialog.openConfirm(
					viewer.getControl().getShell(),
					"신규 추가 확인",
					"추가하시겠습니까?");

			if (ok) {
				part.handleAddNewFile(parentNode);
			}

		}
	}
}
