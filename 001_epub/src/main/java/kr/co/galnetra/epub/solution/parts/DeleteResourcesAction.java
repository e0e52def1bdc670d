/*
 * Deletes each ExplorerNode in the tree's current selection after a single confirmation, then asks
 * the part to refresh the menu around the first selected element. Control runs selection, confirm
 * dialog, handleDeleteFile per node, then refreshMenu; an empty selection or a cancel stops before
 * anything is deleted.
 */
package kr.co.galnetra.epub.solution.parts;

import java.util.List;

import kr.co.galnetra.epub.menu.ExplorerNode;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

class DeleteResourcesAction extends Action {
	private final ProjectExplorerPart part;
	private final TreeViewer viewer;

	DeleteResourcesAction(ProjectExplorerPart part, String text, TreeViewer viewer) {
		super(text);
		this.part = part;
		this.viewer = viewer;
	}

	@Override
	public void run() {
		// === [1] 선택된 노드들 가져오기 ===
		IStructuredSelection sel = viewer.getStructuredSelection();
		if (sel.isEmpty())
			return;
		// Taken before any deletion so the final refresh still has it.
		Object first = sel.getFirstElement();

		// === [2] 사용자 확인창 ===
		int count = sel.size();
		// For example, three selected items give the count message with 3.
		String msg = count == 1
				? "정말 삭제하시겠습니까?"
				: String.format("%d개의 항목을 삭제하시겠습니까?", count);

		boolean confirm = MessageDialog.openConfirm(
				viewer.getControl().getShell(),
				"삭제 확인",
				msg);

		if (!confirm)
			return;

		// === [3] 실제 삭제 처리 ===
		List<?> elements = sel.toList();
		for (Object obj : elements) {
			// Elements that are not ExplorerNode are skipped without notice.
			if (obj instanceof ExplorerNode) {
				ExplorerNode node = (ExplorerNode) obj;
				part.handleDeleteFile(node);
			}
		}

		// === [4] 트리 갱신 ===
		part.refreshMenu((ExplorerNode) first);
	}
}
