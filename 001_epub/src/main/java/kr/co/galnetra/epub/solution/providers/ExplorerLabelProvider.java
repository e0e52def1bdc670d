/*
 * Gives each ExplorerNode its name as text and a folder or file icon chosen by isFolder. Both
 * images are created per provider instance on the default display, and dispose releases them.
 */
package kr.co.galnetra.epub.solution.providers;

import kr.co.galnetra.epub.menu.ExplorerNode;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class ExplorerLabelProvider extends LabelProvider {
	private Image folderImage = new Image(Display.getDefault(),
			getClass().getResourceAsStream("/icons/folder.png"));
	private Image fileImage = new Image(Display.getDefault(),
			getClass().getResourceAsStream("/icons/file.png"));

	@Override
	public String getText(Object element) {
		if (element instanceof ExplorerNode) {
			return ((ExplorerNode) element).name;
		}
		return super.getText(element);
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof ExplorerNode) {
			return ((ExplorerNode) element).isFolder() ? folderImage : fileImage;
		}
		// Elements that are not nodes get no image, while getText still falls back to the default
		// text for them.
		return null;
	}

	@Override
	public void dispose() {
		if (folderImage != null && !folderImage.isDisposed())
			folderImage.dispose();
		if (fileImage != null && !fileImage.isDisposed())
			fileImage.dispose();
		super.dispose();
	}
}
