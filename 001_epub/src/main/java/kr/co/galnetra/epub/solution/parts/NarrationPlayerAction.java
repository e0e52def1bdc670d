/*
 * Plays the narration of the first selected node's SMIL file: the node's workspace IFile is turned
 * into a local file-system path, loaded into a new SmilNarrationPlayer, and the items it parsed
 * are passed back to playNarration.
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
	private final ProjectExplorerPart part;
	private final TreeViewer viewer;

	NarrationPlayerAction(ProjectExplorerPart part, String text, TreeViewer viewer) {
		super(text);
		this.part = part;
		this.viewer = viewer;
	}

	@Override
	public void run() {
		IStructuredSelection sel = viewer.getStructuredSelection();
		Object selected = sel.getFirstElement();
		if (selected != null) {
			// A new player per run, so nothing carries over between runs.
			SmilNarrationPlayer smilNarrationPlayer = new SmilNarrationPlayer();
			IFile smilIFile = ((ExplorerNode) selected).iFile;

			String filePath = smilIFile.getLocation().toOSString();

			File smilFile = new File(filePath);

			// Any load or playback failure is only printed to the console; the user sees no
			// dialog.
			try {
				smilNarrationPlayer.loadSmil(smilFile);
				smilNarrationPlayer.playNarration(smilNarrationPlayer.getItems());
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("smil narration error");
			}
		}
	}
}
