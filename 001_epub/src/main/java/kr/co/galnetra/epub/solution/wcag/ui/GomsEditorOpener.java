/*
 * Opens an IFile as an editor part through the shared part manager, then returns the part whose
 * persisted "filePath" holds the file's OS path.
 */
package kr.co.galnetra.epub.solution.wcag.ui;

import kr.co.galnetra.epub.managers.EpubPartManager;

import org.eclipse.core.resources.IFile;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
* 이 클래스는 WCAG 이슈 대상 IFile을 에디터로 여는 얇은 오케스트레이터임.
*/
public class GomsEditorOpener
{
	public static MPart openFile(
		MApplication app,
		EPartService partService,
		EModelService modelService,
		IFile file) throws Exception
	{
		String filePath = file.getLocation().toOSString();
		String title = file.getName();
		// The file name is passed to the manager as the message.
		String message = title;

		// 편집기 파트 생성
		EpubPartManager.getInstance().addEditorViewPart(
			app,
			partService,
			modelService,
			filePath,
			message);

		// 실제로 열린 MPart를 찾아 반환
		return findOpenedPart(partService, filePath);
	}

	/**
	 * Matches by exact string equality, so case or separator differences miss. Returns the first
	 * match, or null when no part holds that path yet, which callers must handle.
	 */
	private static MPart findOpenedPart(EPartService partService, String filePath)
	{
		for (MPart p : partService.getParts())
		{
			Object openedPath = p.getPersistedState().get("filePath");
			if (openedPath == null)
				continue;
			if (filePath.equals(openedPath))
			{
				return p;
			}
		}
		return null;
	}
}
