/*
 * Menu action that deletes every ExplorerNode in the tree's current selection after one
 * confirmation dialog, then refreshes the owner's menu once.
 */
package kr.co.galnetra.epub.solution.parts;

import kr.co.galnetra.epub.menu.ExplorerNode;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

class DeleteResourcesAction extends Action {
	final ProjectExplorerPart owner;
	private final TreeViewer viewer;

	DeleteResourcesAction(ProjectExplorerPart owner, String text, TreeViewer viewer) {
		super(text);
		this.owner = owner;
		this.viewer = viewer;
	}

	@Override
	public void run() {

		IStructuredSelection ss = viewer.getStructuredSelection();

		if (ss.isEmpty())
			return;

		int count = ss.size();
		// A single item gets a plain are-you-sure prompt, while three selected items produce a
		// message saying 3 items will be deleted.
		String message = count == 1 ? "정말 삭제하시겠습니까?" : String.format("%d개의 항목을 삭제하시겠습니까?", count);

		boolean confirmed = MessageDialog.openConfirm(viewer.getControl().getShell(), "삭제 확인", message);

		if (confirmed) {

			Object firstElement = ss.getFirstElement();
			for (Object element : ss.toList()) {

				// Elements that are not ExplorerNode are skipped without error.
				if (element instanceof ExplorerNode) {
					owner.handleDeleteFile((ExplorerNode) element);
				}
			}
			// The refresh runs once, after all deletions, using the first selected element
			// captured before the loop.
			owner.refreshMenu((ExplorerNode) firstElement);
			
		}
	} // run

}
