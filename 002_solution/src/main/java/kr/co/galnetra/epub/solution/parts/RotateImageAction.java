/*
 * Menu action that rotates the preview image of the node given at construction and then opens the
 * preview part for that node.
 */
package kr.co.galnetra.epub.solution.parts;

import kr.co.galnetra.epub.menu.ExplorerNode;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

class RotateImageAction extends Action {
	final ProjectExplorerPart owner;
	private final TreeViewer viewer;
	private final Object selected;

	RotateImageAction(ProjectExplorerPart	owner, String text, TreeViewer viewer, Object selected) {
		super(text);
		this.owner = owner;
		this.viewer = viewer;
		this.selected = selected;
	}

	@Override
	public void run() {
		IStructuredSelection ss = viewer.getStructuredSelection();
		// The current selection only gates the action, and the node acted on is the one captured
		// at construction.
		if (ss.isEmpty()) return;
		owner.rotatePreviewImage((ExplorerNode) selected);
		owner.openPreviewPartFromImage((ExplorerNode) selected);
		
	} // run
	
} // end of inner class
