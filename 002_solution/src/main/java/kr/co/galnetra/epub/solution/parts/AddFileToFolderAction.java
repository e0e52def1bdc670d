/*
 * Menu action that asks the owning explorer part to open a file dialog and copy the chosen file
 * into the folder node given at construction.
 */
package kr.co.galnetra.epub.solution.parts;

import kr.co.galnetra.epub.menu.ExplorerNode;

import org.eclipse.jface.action.Action;

class AddFileToFolderAction extends Action {
	final ProjectExplorerPart owner;
	private final ExplorerNode folderNode;

	AddFileToFolderAction(ProjectExplorerPart owner, String text, ExplorerNode folder) {
		super(text);
		this.owner = owner;
		this.folderNode = folder;
	}

	@Override
	public void run() {

		owner.openFileDialogAndCopyTo(folderNode);

	}

}
