/*
 * Menu action that, after a confirmation dialog, asks the owner to add a new file under the folder
 * node fixed at construction.
 */
package kr.co.galnetra.epub.solution.parts;

import kr.co.galnetra.epub.menu.ExplorerNode;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

class NewXhtmlAction extends Action {
	final ProjectExplorerPart owner;
	private final TreeViewer viewer;
	private final ExplorerNode  parentNode;
	
	NewXhtmlAction(ProjectExplorerPart owner, String text, TreeViewer viewer, ExplorerNode folderNode) {
		super(text);
		this.owner = owner;
		this.viewer = viewer;
		this.parentNode = folderNode;
	}
	
	@Override
	public void run() {
		
		IStructuredSelection ss = viewer.getStructuredSelection();
		Object firstElement = ss.getFirstElement();
		
		// The selection only has to be non-empty. The target folder comes from parentNode, not
		// from the selected element.
		if (firstElement != null) {
			
			boolean confirmed = MessageDialog.openConfirm(viewer.getControl().getShell(), "신규 추가 확인","추가하시겠습니까?");
			
			if (confirmed) {
				owner.handleAddNewFile(parentNode);	
			}
		}	
		
	} // run
	
} // inner class
