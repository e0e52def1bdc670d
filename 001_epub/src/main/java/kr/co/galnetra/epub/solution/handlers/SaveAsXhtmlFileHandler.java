/*
 * Copies a selected .xhtml file under a new name into a text folder of the same project, registers
 * the copy in the package file through EpubBuildUtil, and posts a menu refresh event. canExec
 * enables the command only for one existing .xhtml file whose parent folder path looks like a text
 * folder. run then checks the chosen name inside the dialog before anything is written, so create
 * is reached only with a name that passed the validator.
 */
package kr.co.galnetra.epub.solution.handlers;

import jakarta.inject.Named;

import java.util.HashMap;
import java.util.Map;

import kr.co.galnetra.epub.menu.ExplorerNode;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class SaveAsXhtmlFileHandler {

	@CanExecute
	public boolean canExec(
			@Named(IServiceConstants.ACTIVE_SELECTION) IStructuredSelection sel) {

		// 1) 선택 존재/단일 여부
		if (sel == null || sel.isEmpty() || sel.size() != 1)
			return false;

		// 2) IFile로 얻기 (직접 요소 또는 어댑터 경유)
		Object element = sel.getFirstElement();
		IFile file = (IFile) Platform.getAdapterManager().getAdapter(element, IFile.class);
		if (file == null || !file.exists())
			return false;

		// 3) 파일 확장자가 xhtml 인지
		if (!"xhtml".equalsIgnoreCase(file.getFileExtension()))
			return false;

		// 4) 상위 폴더가 text 폴더인지
		IContainer parent = file.getParent();
		if (parent instanceof IFolder folder) {
			// Lowercasing makes the match case-insensitive, so "/Proj/OEBPS/Text" passes; because
			// of the "/text/" test, a file in a deeper folder such as "/p/text/sub" passes too.
			String path = folder.getFullPath().toString().toLowerCase(); // 예: /myproj/oebps/text
			// '/oebps/text' 포함, '/text'로 끝남, '/text/' 포함 중 하나면 허용
			if (!(path.contains("/oebps/text") ||
					path.endsWith("/text") ||
					path.contains("/text/"))) {
				return false;
			}
		} else {
			// A file lying directly in the project root has an IProject parent and is rejected.
			return false;
		}

		return true;
	}

	@Execute
	public void run(Shell shell,
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object selection,
			IEventBroker eventBroker, ExplorerNode fileNode) throws Exception {
		IFile src = EpubBuildUtil.fileOf(selection).orElse(null);
		if (src == null || !src.exists()) {
			MessageDialog.openError(shell, "오류", "선택한 항목이 파일이 아닙니다.");
			return;
		}
		IProject project = src.getProject();

		IContainer parent = src.getParent();
		IFolder targetFolder;
		// A source outside a recognised text folder gets its copy placed in OEBPS/Text, which is
		// created if absent.
		if (parent instanceof IFolder pf && EpubBuildUtil.isTextFolder(pf)) {
			targetFolder = (IFolder) parent;
		} else {
			targetFolder = EpubBuildUtil.getProjectIFolder("OEBPS/Text");
			EpubBuildUtil.ensureFolder(targetFolder);
		}

		// Returning null accepts the name; any returned message is shown in the dialog and keeps
		// OK disabled. Each rule checks the name after ensureXhtmlExt, the same form used to
		// create the file below.
		IInputValidator validator = name -> {
			if (name == null || name.trim().isEmpty())
				return "파일명을 입력하세요.";
			String n = EpubBuildUtil.ensureXhtmlExt(name);
			if (!n.matches("[A-Za-z0-9_\\-\\.]+\\.xhtml"))
				return "영문/숫자/._-만 허용, .xhtml 확장자 필요";
			if (src.getName().equals(n) && targetFolder.equals(src.getParent()))
				return "원본과 완전히 동일합니다.";
			if (targetFolder.getFile(n).exists())
				return "같은 이름의 파일이 이미 있습니다.";
			return null;
		};

		// replace removes every ".xhtml" occurrence, so "ch01.xhtml" suggests "ch01_copy.xhtml".
		String suggest = src.getName().replace(".xhtml", "") + "_copy.xhtml";
		InputDialog ndlg = new InputDialog(
				shell, "다른 이름으로 저장", "새 파일명을 입력하세요", suggest, validator);
		if (ndlg.open() != Window.OK)
			return;

		// The same normalisation as in the validator, so the file created has the name that was
		// checked.
		String newName = EpubBuildUtil.ensureXhtmlExt(ndlg.getValue());
		IFile dst = targetFolder.getFile(newName);
		// create throws CoreException if dst already exists; run declares throws Exception, so
		// such failures propagate to the caller.
		dst.create(src.getContents(), true, new NullProgressMonitor());
		targetFolder.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());

		// The three flags are fixed: the spine entry is on, the other two are off.
		final boolean addToSpine = true;
		final boolean scripted = false;
		final boolean linearNo = false;
		EpubBuildUtil.addToOpfIfXhtml(project, newName, addToSpine, scripted, linearNo);
		Map<String, Object> data = new HashMap<>();
		// The ExplorerNode injected into run rides along in the event data under the key "node".
		data.put("node", fileNode);
		eventBroker.post("gomsbook/menu/refresh", data);

		org.eclipse.jface.dialogs.MessageDialog.openInformation(
				shell, "완료", "복사되었습니다:\n" + dst.getFullPath().toString());
	}
}
