/*
 * Menu action bound at construction to one folder node; running it only forwards that node to the
 * part's openFileDialogAndCopyTo, so the target never follows later tree selection.
 */
package kr.co.galnetra.epub.solution.parts;

import kr.co.galnetra.epub.menu.ExplorerNode;

import org.eclipse.jface.action.Action;

class AddFileToFolderAction extends Action {
	private final ProjectExplorerPart part;
	private final ExplorerNode folderNode;

	AddFileToFolderAction(ProjectExplorerPart part, String text, ExplorerNode folderNode) {
		super(text);
		this.part = part;
		this.folderNode = folderNode;
	}

	@Override
	public void run() {
		part.openFileDialogAndCopyTo(folderNode);
	}
}
