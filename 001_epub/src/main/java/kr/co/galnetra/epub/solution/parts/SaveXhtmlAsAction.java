/*
 * Delegates save-as of the node fixed at construction to a new SaveAsXhtmlFileHandler, passing the
 * viewer's shell, its current selection and the part's event broker.
 */
package kr.co.galnetra.epub.solution.parts;

import kr.co.galnetra.epub.menu.ExplorerNode;
import kr.co.galnetra.epub.solution.handlers.SaveAsXhtmlFileHandler;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

class SaveXhtmlAsAction extends Action {
	private final ProjectExplorerPart part;
	private final TreeViewer viewer;
	private final ExplorerNode fileNode;

	SaveXhtmlAsAction(ProjectExplorerPart part, String text, TreeViewer viewer, ExplorerNode fileNode) {
		super(text);
		this.part = part;
		this.viewer = viewer;
		this.fileNode = fileNode;
	}

	@Override
	public void run() {
		System.out.println("다른이름으로 저장 > 여기");

		SaveAsXhtmlFileHandler handler = new SaveAsXhtmlFileHandler();
		// Both catch branches only print the stack trace, so a failing save-as gives the user no
		// message.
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
