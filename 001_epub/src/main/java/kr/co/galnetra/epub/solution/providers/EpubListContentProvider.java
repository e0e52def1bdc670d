package kr.co.galnetra.epub.solution.providers;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

// 자식 없는 한 단계 목록 트리의 내용: 입력은 List 나 배열 (출판된 EPUB 목록 트리 EpubTreeViewerPart 의 List<File>, 템플릿 목록)
public class EpubListContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Object[] items) return items;
		return inputElement instanceof List<?> list ? list.toArray() : new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return false;
	}
}
