/*
 * Fills table cells from EpubItem rows: column 0 is the number, 1 the epub string and 2 the date.
 * Every other column, and any element that is not an EpubItem, yields an empty string, and no cell
 * has an image.
 */
package kr.co.galnetra.epub.solution.providers;

import kr.co.galnetra.epub.solution.ui.EpubItem;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class TableLabelProvider extends LabelProvider implements ITableLabelProvider {
	@Override
	public String getColumnText(Object element, int columnIndex) {
		if (!(element instanceof EpubItem))
			return "";
		EpubItem item = (EpubItem) element;
		switch (columnIndex) {
		case 0:
			return String.valueOf(item.getNo());
		case 1:
			return item.getEpub();
		case 2:
			return item.getDate();
		case 3:
			return "";
		case 4:
			return "";
		case 5:
			return "";
		default:
			return "";
		}
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

}
