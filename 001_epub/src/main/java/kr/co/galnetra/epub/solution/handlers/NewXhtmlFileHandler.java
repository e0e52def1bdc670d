/*
 * Creates a new XHTML document in the selected EPUB project's text folder. `run` resolves the
 * project from the active selection, then asks in turn for a template, a design style, a file name
 * and, for chapters, a title. It writes the template content through `EpubBuildUtil`, adds the
 * file to `content.opf` and posts a preview refresh event. `canExec` enables the command only when
 * the selection resolves to a workspace resource. The quiz helpers read and save question and
 * choice counts through `QuizPreference`.
 */
package kr.co.galnetra.epub.solution.handlers;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kr.co.galnetra.epub.solution.preferences.QuizPreference;
import kr.co.galnetra.epub.solution.quiz.QuizConfig;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListDialog;

public class NewXhtmlFileHandler {
	/**
	 * Used only to post the preview refresh event after a file is created.
	 */
	@Inject IEventBroker eventBroker;
	
    @Execute
    public void run(Shell shell, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object sel) throws Exception {
        // Only the first selected element is used; anything that does not adapt to `IResource`
        // leaves `sel` null.
        if (sel instanceof IStructuredSelection s) sel = Adapters.adapt(s.getFirstElement(), IResource.class); // 탐색기의 선택
        IProject project = null;
        // Works for any resource, including the project node itself, since every resource knows
        // its project.
        if (sel instanceof IResource r) project = r.getProject();
        if (project == null) { MessageDialog.openError(shell, "오류", "프로젝트를 찾지 못했습니다."); return; }

        IFolder textFolder = EpubBuildUtil.getTextFolder(project);
        // The text folder is created before any dialog, so it exists even if the user cancels
        // later.
        if (!textFolder.exists()) textFolder.create(true, true, new NullProgressMonitor());

        // 1) 템플릿 선택 (라벨 순서와 tplMap 순서가 일치해야 함)
        String[] tplLabels = {
                "표지(Cover)", "챕터(Chapter)", "퀴즈(1문제)", "빈 문서(Blank)"
        };
        // Parallel to `tplLabels`: the index of the chosen label selects the template type here.
        EpubBuildUtil.TemplateType[] tplMap = {
                EpubBuildUtil.TemplateType.COVER,
                EpubBuildUtil.TemplateType.CHAPTER,
                EpubBuildUtil.TemplateType.QUIZ,
                EpubBuildUtil.TemplateType.BLANK
        };

        ListDialog tdlg = new ListDialog(shell);
        tdlg.setTitle("템플릿 선택");
        tdlg.setMessage("생성할 문서 템플릿을 선택하세요.");
        tdlg.setAddCancelButton(true);
        tdlg.setInput(tplLabels);
        tdlg.setContentProvider(ArrayContentProvider.getInstance());
        tdlg.setLabelProvider(new LabelProvider());

        // Cancelling, or closing with no selection, ends the command without creating a file.
        if (tdlg.open() != Window.OK || tdlg.getResult() == null || tdlg.getResult().length == 0) return;
        // Maps the chosen label back to its position; for example, "퀴즈(1문제)" is at index 2, which
        // gives QUIZ.
        int tplIdx = Arrays.asList(tplLabels).indexOf((String) tdlg.getResult()[0]);
        EpubBuildUtil.TemplateType chosenTpl = tplMap[tplIdx];

        // 2) 디자인 스타일 선택 (CLASSIC/MODERN)
        String[] styleLabels = { "클래식(Classic)", "모던(Modern)" };
        EpubBuildUtil.DesignStyle[] styleMap = {
                EpubBuildUtil.DesignStyle.CLASSIC,
                EpubBuildUtil.DesignStyle.MODERN
        };

        ListDialog sdlg = new ListDialog(shell);
        sdlg.setTitle("스타일 선택");
        sdlg.setMessage("문서 스타일을 선택하세요.");
        sdlg.setAddCancelButton(true);
        sdlg.setInput(styleLabels);
        sdlg.setContentProvider(ArrayContentProvider.getInstance());
        sdlg.setLabelProvider(new LabelProvider());

        if (sdlg.open() != Window.OK || sdlg.getResult() == null || sdlg.getResult().length == 0) return;
        // Same lookup as for templates; for example, "모던(Modern)" gives index 1, which is MODERN.
        int styleIdx = Arrays.asList(styleLabels).indexOf((String) sdlg.getResult()[0]);
        EpubBuildUtil.DesignStyle chosenStyle = styleMap[styleIdx];

        // 3) 파일명/타이틀 입력
        IInputValidator validator = name -> {
            if (name == null || name.trim().isEmpty()) return "파일명을 입력하세요.";
            // The check runs on the name after `ensureXhtmlExt`, the same normalization applied
            // before the file is created, so the pattern and the duplicate check test the final
            // file name.
            String n = EpubBuildUtil.ensureXhtmlExt(name);
            if (!n.matches("[A-Za-z0-9_\\-\\.]+\\.xhtml")) return "영문/숫자/._-만 허용, .xhtml 확장자 필요";
            // Rejects names already present in the text folder, so `file.create` below does not
            // meet an existing file created through the workspace.
            if (textFolder.getFile(n).exists()) return "같은 이름의 파일이 이미 있습니다.";
            return null;
        };
        // Only the suggested default name depends on the template; the user can type any name that
        // passes the validator.
        String suggest = switch (chosenTpl) {
            case COVER -> "cover.xhtml";
            case CHAPTER -> "chapter1.xhtml";
            case QUIZ -> "quiz.xhtml";
            default -> "new.xhtml";
        };
        InputDialog ndlg = new InputDialog(shell, "새 XHTML 파일", "파일명을 입력하세요", suggest, validator);
        if (ndlg.open() != Window.OK) return;
        String fileName = EpubBuildUtil.ensureXhtmlExt(ndlg.getValue());

        // 챕터 템플릿인 경우 타이틀/번호 지정
        String titleOrNum = null;
        if (chosenTpl == EpubBuildUtil.TemplateType.CHAPTER) {
            InputDialog cd = new InputDialog(shell, "챕터 제목/번호", "챕터 제목(또는 번호)을 입력하세요.", "Chapter 1", null);
            // Cancelling this dialog leaves `titleOrNum` null, and the file is still created with
            // the template's own heading text.
            if (cd.open() == Window.OK) titleOrNum = cd.getValue();
        }

        // 4) 파일 생성
        IFile file = textFolder.getFile(fileName);
        // try-with-resources closes the template stream once `create` has copied it into the file.
        try (InputStream in = EpubBuildUtil.template(chosenTpl, chosenStyle, titleOrNum)) {
            file.create(in, true, new NullProgressMonitor());
        }
        // The refresh only reaches direct children of the text folder, which is where the new file
        // was placed.
        textFolder.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());

        // 5) content.opf 업데이트
        boolean addToSpine = (chosenTpl != EpubBuildUtil.TemplateType.COVER);
        boolean scripted = false; // 필요시 true
        boolean linearNo = false; // 부록 등 linear=no가 필요하면 true
        EpubBuildUtil.addToOpfIfXhtml(project, fileName, addToSpine, scripted, linearNo);
    
    
//     미리보기 새로고침 이벤트 발행 (뷰 리로드)
    Map<String, Object> data = new HashMap<>();
    data.put("file", file);
    // `path` is null when the file has no local file-system location.
    data.put("path", (file.getLocation() != null) ? file.getLocation().toOSString() : null);
    // `post` delivers asynchronously, so listeners may reload the preview after the confirmation
    // dialog appears.
    eventBroker.post(EPUB_PREVIEW_REFRESH_EVENT, data);
        MessageDialog.openInformation(shell, "완료", "파일 생성: " + file.getFullPath());
    }

    /**
     * Enables the command only when the selection, or its first element, adapts to a workspace
     * resource, matching the check `run` depends on.
     */
    @CanExecute
    public boolean canExec(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object sel) {
        if (sel instanceof IStructuredSelection s) sel = Adapters.adapt(s.getFirstElement(), IResource.class); // 탐색기의 선택
        return sel instanceof IResource;
    }
    
    
    
 // ─────────────────────────────────────────────────────────────
 // QuizConfig 저장/복원 로직 (QuizPreference 사용)
 // ─────────────────────────────────────────────────────────────
 /** 최초 진입 시 사용할 기본 설정(프리셋 매핑) */
 private QuizConfig loadInitialQuizConfigFromPrefs() {
     if (QuizPreference.rememberLast()) {
         String json = QuizPreference.lastConfigJson();
         if (json != null && !json.isBlank()) {
             // TODO: JSON→QuizConfig 역직렬화 (프로젝트 내 JSON 유틸 있으면 사용)
             // 우선은 기본값으로 시작
         }
     }
     // 기본 프리셋(문항/보기수)
     int q = QuizPreference.numQuestions();
     // The question and choice counts come from `QuizPreference` and are passed to
     // `QuizConfig.sample`.
     int c = QuizPreference.numChoices();
     return QuizConfig.sample(q, c);
 }

 /** 저장해야 하는 시점에서 호출: 기억값 저장(문항/보기 수) */
 private void maybeSaveLastQuizConfigToPrefs(QuizConfig cfg) {
     // Nothing is saved unless the remember-last preference is on.
     if (!QuizPreference.rememberLast()) return;
     try {
         // TODO: 프로젝트 내 JSON 직렬화기 붙이면 교체
         String jsonLite = "{\"questions\":" + cfg.questions.size() + ",\"choices\":" + (cfg.questions.isEmpty()?0:cfg.questions.get(0).choices.size()) + "}";

         // Saves only the counts. For example, 3 questions whose first has 4 choices give
         // `{"questions":3,"choices":4}`; no questions gives choices 0. Any exception is ignored.
         QuizPreference.saveLastConfigJson(jsonLite);
     } catch (Exception ignore) {
         // 저장 실패는 무시
     }
 
 
 
 }
 

    
    // 이벤트 토픽
    private static final String EPUB_PREVIEW_REFRESH_EVENT = "gomsbook/preview/refresh";
    

}
