package kr.co.galnetra.epub.solution.wcag.ui;

import java.util.Map;

import kr.co.galnetra.epub.solution.parts.GomsLogPart;

import org.eclipse.core.resources.IFile;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.widgets.Display;

/**
* 이 클래스는 WCAG 이슈를 클릭했을 때 파일을 열고, 미리보기/편집기 상태까지 고려해 DOM 하이라이트를 트리거하는 점프 서비스임.
* 여기서 변경하면: 파일 열기 방식, persistedState 기반 재사용 정책, 미리보기 우선 여부, 점프 재시도 타이밍을 바꿀 수 있음.
*/
public class EditorJumpService
{
	private static final String KEY_FILE_PATH = "filePath";

	/**
	 * 파일을 열고 anchorId 또는 selector로 이동한 뒤 하이라이트를 수행함.
	 */
	public static void openAndJump(MApplication app, EPartService partService, EModelService modelService, IFile file, String anchorId, String selectorOrTarget, String level)
	{
		// Returns silently when the file is missing or has no local filesystem location, because
		// every lookup below keys parts by that location.
		if (file == null || !file.exists() || file.getLocation() == null)
			return;

		// All work is queued on the UI thread, so this method returns before any part is shown and
		// callers get no result.
		Display.getDefault().asyncExec(() ->
		{
			try
			{
				// Paths are compared with backslashes turned into slashes and case ignored, so
				// "C:\Book\a.xhtml" matches "c:/book/a.xhtml".
				String filePath = normalizePath(file.getLocation().toOSString());
				GomsLogPart.log("openAndJump filePath: " + filePath);

				// selectorOrTarget 보정: anchorId가 있으면 무조건 #id 로 강제
				String sel = normalizeSelector(anchorId, selectorOrTarget);

				// 1) 미리보기 파트가 열려 있으면 미리보기에서 jump
				MPart preview = findPartByFile(partService, filePath, "preview");
				// Order matters: an open preview wins over an editor for the same file, and a new
				// editor is opened only when neither exists.
				if (preview != null)
				{
					partService.showPart(preview, EPartService.PartState.ACTIVATE);

					// 렌더링/ready 지연 대비: 여러 번 재시도
					tryJumpWithRetry(preview, anchorId, sel, level, 6);
					return;
				}

				// 2) 열려 있는 "편집기" 파트가 있으면 그 파트에서 jump
				MPart editor = findPartByFile(partService, filePath, "editor");
				if (editor != null)
				{
					partService.showPart(editor, EPartService.PartState.ACTIVATE);

					// 편집기 쪽도 SWT에 붙는 시점이 지연될 수 있어 재시도
					tryJumpWithRetry(editor, anchorId, sel, level, 6);
					return;
				}

				// 3) 둘 다 없으면: 에디터 열기 → 성공 시 jump 재시도
				MPart part = findOpenedPart(partService, filePath);
				if (part == null)
				{
					part = GomsEditorOpener.openFile(app, partService, modelService, file);

					// "편집기"를 열었다는 것을 저장
					if (part != null)
					{
						// Tagging mode "editor" lets later calls find this part in the editor
						// branch above.
						part.getPersistedState().put("filePath", filePath);
						part.getPersistedState().put("mode", "editor");
					}
				}

				if (part == null)
				{
					// 편집기는 UI 큐에서 열리므로(addEditorViewPart 의 asyncExec) 그 다음에 찾아 이동함
					Display.getDefault().asyncExec(() -> { MPart opened = findOpenedPart(partService, filePath); if (opened != null) tryJumpWithRetry(opened, anchorId, sel, level, 6); });
					return;
				}

				partService.showPart(part, EPartService.PartState.ACTIVATE);
				tryJumpWithRetry(part, anchorId, sel, level, 6);
			}
			catch (Exception e)
			{
				// Exceptions are only printed, so the user sees no message.
				e.printStackTrace();
			}
		});
	}

	// ---------- helpers ----------

	private static MPart findPartByFile(
		EPartService partService,
		String filePath,
		String mode)
	{
		String fp = normalizePath(filePath);

		for (MPart p : partService.getParts())
		{
			if (p == null)
				continue;

			String opened = (String) p.getPersistedState().get(KEY_FILE_PATH);
			String m = (String) p.getPersistedState().get("mode");

			// mode가 일치하는 것만 반환
			if (opened != null
				&& m != null
				&& mode.equals(m)
				&& normalizePath(opened).equalsIgnoreCase(fp))
			{
				return p;
			}
		}
		return null;
	}

	/**
	 * A non-blank anchorId always wins; otherwise only a "#..." target is kept, and null or any
	 * other selector becomes "".
	 */
	private static String normalizeSelector(String anchorId, String selectorOrTarget)
	{
		if (anchorId != null && !anchorId.isBlank())
			return "#" + anchorId;

		// anchorId 없으면 target이 #로 시작할 때만 사용
		if (selectorOrTarget == null)
			return "";
		String t = selectorOrTarget.trim();
		return t.startsWith("#") ? t : "";
	}

	private static MPart findOpenedPart(EPartService partService, String filePath)
	{
		for (MPart p : partService.getParts())
		{
			if (p == null)
				continue;
			Map<String, String> st = p.getPersistedState();
			if (st == null)
				continue;

			String openedPath = st.get(KEY_FILE_PATH);
			if (openedPath == null)
				continue;

			if (normalizePath(openedPath).equalsIgnoreCase(normalizePath(filePath)))
				return p;
		}
		return null;
	}

	private static String normalizePath(String p)
	{
		if (p == null)
			return "";
		return p.replace('\\', '/').trim();
	}

	/**
	 * 파트 객체가 IAnchorJumpable이면 이동 후, 레벨과 anchorId가 있을 때 하이라이트함.
	 */
	private static void tryJump(MPart part, String anchorId, String selectorOrTarget, String level)
	{
		Object obj = part.getObject();

		if (!(obj instanceof IAnchorJumpable j))
		{
			return;
		}

		// 1) 이동
		j.jumpTo(anchorId, selectorOrTarget);

		// 2) 하이라이트
		if (level != null && !level.isBlank() && anchorId != null && !anchorId.isBlank())
			j.highlight(anchorId, level);
	}

	// 파트 생성/SWT 준비가 늦을 수 있으므로 UI 큐에 다시 넣어 재시도함
	private static void tryJumpWithRetry(MPart part, String anchorId, String selectorOrTarget, String level, int retry)
	{
		// With retry 6 the part is checked at most 7 times, each check a separate UI queue task
		// with no timed wait, then it gives up silently.
		Object obj = part.getObject();

		if (obj instanceof IAnchorJumpable)
		{
			tryJump(part, anchorId, selectorOrTarget, level);
			return;
		}

		if (retry <= 0)
		{
			return;
		}

		Display.getDefault().asyncExec(
			() -> tryJumpWithRetry(part, anchorId, selectorOrTarget, level, retry - 1));
	}
}
