package kr.co.galnetra.epub.solution.parts;

import kr.co.galnetra.epub.menu.ExplorerNode;

import org.eclipse.jface.action.Action;

class ProjectExplorerPartClosure2 extends Action {
	private final ProjectExplorerPart part;
	private final ExplorerNode folderNode;

	ProjectExplorerPartClosure2(ProjectExplorerPart part, String text, ExplorerNode folderNode) {
		super(text);
		this.part = part;
		this.folderNode = folderNode;
	}

	@Override
	public void run() {
		part.openFileDialogAndCopyTo(folderNode);
	}
}
