package kr.co.galnetra.epub.solution.providers;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

// 템플릿 항목(List<TemplateItem>) 목록: 한 단계 트리
public class TemplateTreeItemContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		return inputElement instanceof List<?> items ? items.toArray() : new Object[0];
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
