package kr.co.galnetra.epub.solution.parts;

import kr.co.galnetra.epub.managers.EpubPartManager;
import kr.co.galnetra.epub.menu.ExplorerNode;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

class ShowSmilAction extends Action {
	final ProjectExplorerPart owner;
	private final TreeViewer viewer;

	ShowSmilAction(ProjectExplorerPart owner, String text, TreeViewer viewer) {
		super(text);
		this.owner = owner;
		this.viewer = viewer;
	}

	@Override
	public void run() {
		
		IStructuredSelection ss = viewer.getStructuredSelection();
		Object firstElement = ss.getFirstElement();
	
		if (firstElement != null) {

			EpubPartManager.getInstance().moveSmilPart(owner.application, owner.partService, owner.modelService,
					(ExplorerNode) firstElement);
		}
	} // end of method
} // end of class
