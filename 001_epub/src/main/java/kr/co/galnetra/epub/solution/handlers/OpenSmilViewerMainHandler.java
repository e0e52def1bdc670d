/*
 * Opens the Smil view part in the edit part stack, or only activates it if an element with its id
 * already exists in the model. The main sash container and the edit stack are found by id, and a
 * missing one is reported on standard error before returning. A new part also gets the
 * persisted-state entry xhtmlName, taken from the current selection. EpubBuildUtil.fileOf resolves
 * the selection to an optional file; the entry keeps its name only when the extension is exactly
 * xhtml, so chapter01.xhtml is stored as is while style.css or an empty selection store an empty
 * string.
 */
package kr.co.galnetra.epub.solution.handlers;

import jakarta.inject.Named;

import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class OpenSmilViewerMainHandler {
    /**
     * The selection is optional and may be null when nothing is selected; the name extraction then
     * yields the empty string.
     */
    @Execute
    public void execute(EPartService partService, EModelService modelService, MApplication application,
            @Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object selection) {
        // PartSashContainer 찾기
        MPartSashContainer container = (MPartSashContainer) modelService.find(
                "kr.co.galnetra.epub.solution.partsashcontainer.main",
                application
        );

        // Only an existence check; the part is added to the edit stack found next.
        if (container == null) {
            System.err.println("PartSashContainer not found");
            return;
        }

        // PartStack 찾기
        String stack = "kr.co.galnetra.epub.solution.parts.editpartstack";
        MPartStack partStack = (MPartStack) modelService.find(stack, application);

        if (partStack == null) {
            System.err.println("PartStack not found");
            return;
        }

        // 이미 열린 파트가 있는지 확인
        MPart existingPart = (MPart) modelService.find(
                "kr.co.galnetra.epub.solution.parts.smiltreeviewer",
                application
        );

        // The existing part is activated as it is, so a different selection made since it opened
        // does not reach it; xhtmlName is written only when a part is created.
        if (existingPart != null) {
            // 이미 열려있다면 포커스만 이동
            partService.showPart(existingPart, EPartService.PartState.ACTIVATE);
            return;
        }

        // bundle epubtest03 and the PageElementViewPart class used as the part's content.
        String uri = "bundleclass://epubtest03/kr.co.galnetra.epub.solution.parts.PageElementViewPart";

        // MPart 생성
        MPart epubPart = (MPart) modelService.createModelElement(MPart.class);
        // Must equal the id used in the lookup above so that later runs reuse this part.
        epubPart.setElementId("kr.co.galnetra.epub.solution.parts.smiltreeviewer");
        epubPart.setLabel("Smil 보기");
        epubPart.setContributionURI(uri);
        epubPart.setCloseable(true);
        // 탐색기에서 고른 xhtml 을 넘긴다 (없으면 빈 값: 파트가 cover.xhtml 을 연다)
        epubPart.getPersistedState().put("xhtmlName", EpubBuildUtil.fileOf(selection).filter(f -> "xhtml".equals(f.getFileExtension())).map(IFile::getName).orElse(""));

        // EditPartStack에 추가
        partStack.getChildren().add(epubPart);

        // 파트 표시
        partService.showPart(epubPart, EPartService.PartState.ACTIVATE);
    }
}
