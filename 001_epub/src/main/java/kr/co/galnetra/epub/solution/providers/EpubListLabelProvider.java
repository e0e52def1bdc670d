/*
 * Labels File elements with their name followed by the last-modified time, and gives them one
 * shared classpath icon; other elements fall back to the default LabelProvider text and image.
 */
package kr.co.galnetra.epub.solution.providers;

import java.io.File;
import java.text.SimpleDateFormat;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class EpubListLabelProvider extends LabelProvider {

	private Image icon;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public EpubListLabelProvider() {
		ImageDescriptor desc = ImageDescriptor.createFromURL(
				getClass().getClassLoader().getResource("icons/icon_gomsbook_list_20px.png"));
		if (desc != null) {
			this.icon = desc.createImage();
		}
	}

	@Override
	public String getText(Object element) {
		if (element instanceof File) {
			File epub = (File) element;
			String name = epub.getName();
			// lastModified returns 0 for a missing file, so such an entry still gets a formatted
			// timestamp instead of failing.
			String date = dateFormat.format(epub.lastModified());
			return name + " " + date;
		}
		return super.getText(element);
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof File) {
			return icon;
		}
		return super.getImage(element);
	}

	@Override
	public void dispose() {
		if (icon != null && !icon.isDisposed()) {
			// The icon can still be null here when the constructor got no descriptor, hence the
			// null check before disposing.
			icon.dispose();
		}
		super.dispose();
	}
}
