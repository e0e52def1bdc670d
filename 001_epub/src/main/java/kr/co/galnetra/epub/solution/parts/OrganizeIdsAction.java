/*
 * Logs the first selected node's name, then delegates to a new OrganizeXhtmlIdsHandler with the
 * shell, the current selection, the part's event broker and that node.
 */
package kr.co.galnetra.epub.solution.parts;

import kr.co.galnetra.epub.menu.ExplorerNode;
import kr.co.galnetra.epub.solution.handlers.OrganizeXhtmlIdsHandler;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

class OrganizeIdsAction extends Action {
	private final ProjectExplorerPart part;
	private final TreeViewer viewer;

	OrganizeIdsAction(ProjectExplorerPart part, String text, TreeViewer viewer) {
		super(text);
		this.part = part;
		this.viewer = viewer;
	}

	@Override
	public void run() {
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();

		// There is no empty check, so fileNode.name on the next line needs a node to be selected.
		ExplorerNode fileNode = (ExplorerNode) sel.getFirstElement();

		GomsLogPart.log("id 정리하기 : " + fileNode.name);

		OrganizeXhtmlIdsHandler handler = new OrganizeXhtmlIdsHandler();
		// Handler failures are only printed, never shown.
		try {
			handler.run(viewer.getControl().getShell(), (IStructuredSelection) viewer.getSelection(),
					part.eventBroker, fileNode);
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
