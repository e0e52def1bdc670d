/*
 * Supplies table cell text for error rows: each element is cast to EpubErrorItem, and columns 0 to
 * 6 map to number, level, code, file, line, column and message; no column gets an image.
 */
package kr.co.galnetra.epub.solution.providers;

import kr.co.galnetra.epub.solution.ui.EpubErrorItem;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class EpubErrorListLabelProvider extends LabelProvider implements ITableLabelProvider {

	@Override
	public String getColumnText(Object element, int columnIndex) {
		EpubErrorItem item = (EpubErrorItem)element;
		switch (columnIndex) {
		case 0: return String.valueOf(item.getNo());
		case 1: return item.getLevel();
		case 2: return item.getCode();
		case 3: return item.getFile();
		case 4: return String.valueOf(item.getLine());
		case 5: return String.valueOf(item.getColumn());
		case 6: return item.getMessage();
		// Any index outside 0 to 6 yields null text rather than an empty string.
		default: return null;
		}
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

}
