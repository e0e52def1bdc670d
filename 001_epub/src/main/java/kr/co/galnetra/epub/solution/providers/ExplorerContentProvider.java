/*
 * Supplies a JFace tree viewer with ExplorerNode hierarchies: the input list gives the roots, and
 * each node's own child and parent links drive expansion.
 */
package kr.co.galnetra.epub.solution.providers;

import java.util.List;

import kr.co.galnetra.epub.menu.ExplorerNode;

import org.eclipse.jface.viewers.ITreeContentProvider;

// 프로젝트 탐색기 트리의 내용: 입력은 List<ExplorerNode>, 자식은 ExplorerNode.getChildren()
public class ExplorerContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		return inputElement instanceof List<?> list ? list.toArray() : new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		// Every element is cast to ExplorerNode, so the viewer must hold only those; a null child
		// list counts as no children.
		List<ExplorerNode> children = ((ExplorerNode) parentElement).getChildren();
		return children == null ? new Object[0] : children.toArray();
	}

	@Override
	public Object getParent(Object element) {
		return ((ExplorerNode) element).getParent();
	}

	@Override
	public boolean hasChildren(Object element) {
		List<ExplorerNode> children = ((ExplorerNode) element).getChildren();
		return children != null && !children.isEmpty();
	}
}
