/*
 * Renames one selected xhtml file inside a Text folder. The selection is resolved to an IFile,
 * adapter first and ExplorerNode.iFile as fallback, then extension and folder are checked and a
 * new base name is asked for through a validating InputDialog. On OK,
 * RenameTextFileHandler.renameTextXhtml does the rename, the tree is refreshed and the part
 * reloads the text list selecting the new file. Any exception ends in an error dialog with its
 * message.
 */
package kr.co.galnetra.epub.solution.parts;

import kr.co.galnetra.epub.menu.ExplorerNode;
import kr.co.galnetra.epub.solution.handlers.RenameTextFileHandler;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;

class RenameXhtmlAction extends Action {
	private final ProjectExplorerPart part;
	private final TreeViewer viewer;

	RenameXhtmlAction(ProjectExplorerPart part, String text, TreeViewer viewer) {
		super(text);
		this.part = part;
		this.viewer = viewer;
	}

	@Override
	public void run() {
		try {
			IStructuredSelection sel = (IStructuredSelection) part.treeViewer.getSelection();
			// Exactly one element is required; a multi-selection gets an info message.
			if (sel == null || sel.isEmpty() || sel.size() != 1) {
				MessageDialog.openInformation(viewer.getControl().getShell(), "파일명 변경", "파일 1개를 선택하세요.");
				return;
			}

			Object element = sel.getFirstElement();

			// ✅ 1) 먼저 IFile 어댑팅 시도 (가장 정석)
			IFile oldFile = (IFile) Platform.getAdapterManager().getAdapter(element, IFile.class);

			// ✅ 2) 실패하면 ExplorerNode에서 iFile 꺼내서 사용
			if (oldFile == null && element instanceof ExplorerNode) {
				ExplorerNode node = (ExplorerNode) element;

				// The fallback only takes an iFile that exists in the workspace.
				if (node.iFile != null && node.iFile.exists()) {
					oldFile = node.iFile;
				}
			}

			if (oldFile == null || !oldFile.exists()) {
				MessageDialog.openError(viewer.getControl().getShell(), "파일명 변경",
						"선택한 파일을 찾을 수 없습니다.");
				return;
			}

			if (!"xhtml".equalsIgnoreCase(oldFile.getFileExtension())) {
				MessageDialog.openInformation(viewer.getControl().getShell(), "파일명 변경",
						"xhtml 파일만 변경 가능합니다.");
				return;
			}

			// ✅ Text 폴더 제한
			IContainer parent = oldFile.getParent();
			if (!(parent instanceof IFolder)) {
				MessageDialog.openError(viewer.getControl().getShell(), "파일명 변경",
						"Text 폴더 파일만 변경 가능합니다.");
				return;
			}
			IFolder textFolder = (IFolder) parent;

			String p = textFolder.getFullPath().toString().toLowerCase();
			// Loose test on the lowercased workspace path: /Book/Other/Text passes through
			// endsWith, while /Book/Texts matches none of the three.
			boolean isTextFolder = p.contains("/oebps/text") || p.endsWith("/text") || p.contains("/text/");
			if (!isTextFolder) {
				MessageDialog.openInformation(viewer.getControl().getShell(), "파일명 변경",
						"Text 폴더 파일만 변경 가능합니다.");
				return;
			}

			String oldName = oldFile.getName();
			String oldBase = oldName;
			// dot > 0 strips only the last extension and keeps a leading-dot name whole:
			// chapter.01.xhtml gives chapter.01.
			int dot = oldBase.lastIndexOf('.');
			// 1) 기존 파일명(확장자 제외)
			if (dot > 0) {
				oldBase = oldBase.substring(0, dot);
			}
			final String oldBaseFinal = oldBase; // ✅ 중요: 익명 클래스에서 쓰려면 final

			// 2) Text 폴더
			final IFolder textFolderFinal = textFolder; // ✅ 익명 클래스용 final

			InputDialog dlg = new InputDialog(
					viewer.getControl().getShell(),
					"Text 파일명 변경",
					"새 파일명을 입력하세요 (확장자 제외)",
					oldBaseFinal,
					new IInputValidator() {
						@Override
						public String isValid(String text) {
							if (text == null)
								return "파일명을 입력하세요.";
							// Checks run on trimmed text, matching the trim applied to the value
							// after OK.
							String t = text.trim();

							if (t.isEmpty())
								return "파일명을 입력하세요.";
							if (t.length() > 120)
								return "파일명이 너무 깁니다.";

							// Windows 포함 공통 금지 문자
							if (t.matches(".*[\\\\/:*?\"<>|].*"))
								return "파일명에 사용할 수 없는 문자가 포함되어 있습니다.";

							// 사용자는 확장자 넣지 말게
							if (t.toLowerCase().endsWith(".xhtml"))
								return "확장자(.xhtml)는 제외하고 입력하세요.";

							// 기존과 같은 이름 방지(대소문자 무시)
							if (t.equalsIgnoreCase(oldBaseFinal))
								return "기존과 다른 이름을 입력하세요.";

							// 기존 확장자 유지할거니까 존재 여부 체크
							String newNameWithExt = t + ".xhtml";
							// Existence is checked for the name plus a lowercase .xhtml in the
							// same folder, whatever case the old extension had.
							IFile dest = textFolderFinal.getFile(newNameWithExt);
							if (dest.exists())
								return "이미 존재하는 파일명입니다.";

							// null tells InputDialog the text is acceptable and enables OK.
							return null; // valid
						}
					});

			// 3) 다이얼로그 실행
			if (dlg.open() != Window.OK)
				return;

			String newBase = dlg.getValue().trim();

			// The project comes from the old file; the handler gets the base name without
			// extension.
			RenameTextFileHandler.renameTextXhtml(oldFile.getProject(), oldFile,newBase);

			part.treeViewer.refresh(true);

			MessageDialog.openInformation(viewer.getControl().getShell(), "파일명 변경",
					"변경 완료");

			// Rebuilt with the same .xhtml suffix the validator checked, so the reload can find
			// and select the renamed file.
			String newName = (newBase + ".xhtml");

			part.reloadTextAndSelect(part.projectPath, part.projectName, newName);

		} catch (Exception ex) {
			ex.printStackTrace();
			MessageDialog.openError(viewer.getControl().getShell(), "파일명 변경 실패",
					ex.getMessage());
		}
	}
}
