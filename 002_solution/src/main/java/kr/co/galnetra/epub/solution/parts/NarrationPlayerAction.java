/*
 * Menu action that treats the first selected explorer node's workspace file as a SMIL file, loads
 * it from its file-system location and plays its narration items. Load or play failures are
 * printed to the console and not rethrown.
 */
package kr.co.galnetra.epub.solution.parts;

import java.io.File;

import kr.co.galnetra.epub.menu.ExplorerNode;
import kr.co.galnetra.epub.smil.SmilNarrationPlayer;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

class NarrationPlayerAction extends Action {
	final ProjectExplorerPart owner;
	private final TreeViewer viewer;

	NarrationPlayerAction(ProjectExplorerPart owner, String text, TreeViewer viewer) {
		super(text);
		this.owner = owner;
		this.viewer = viewer;
	}

	@Override
	public void run() {
		IStructuredSelection ss = viewer.getStructuredSelection();
		Object firstElement = ss.getFirstElement();
	
		// Nothing happens when the selection is empty.
		if (firstElement != null) {
			
			SmilNarrationPlayer player = new SmilNarrationPlayer();
			// The element is cast to ExplorerNode and its iFile is resolved to an OS path, because
			// the player reads a java.io.File.
			IFile iFile = ((ExplorerNode) firstElement).iFile;
			String location = iFile.getLocation().toOSString();
			File smilFile = new File(location);
			
			try {
				player.loadSmil(smilFile);
				player.playNarration(player.getItems());
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("smil narration error");
			}
		}
		
	} // run
	
} // NarrationPlayerAction
