/*
 * Opens the EPUB table of contents part in the edit part stack, or only activates it when the
 * model already holds an element with its id. The main sash container and the edit stack are
 * looked up by id, and a missing one is reported on standard error before the handler returns.
 * Unlike a bare model element, the new part is created by the part service from the part
 * descriptor with the same id, so it also takes what that descriptor defines. The handler then
 * sets id, label and class, appends the part to the stack and activates it.
 */
package kr.co.galnetra.epub.solution.handlers;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class OpenEpubTocMainHandler {
    @Execute
    public void execute(EPartService partService, EModelService modelService, MApplication application) {
        // PartSashContainer 찾기
        MPartSashContainer container = (MPartSashContainer) modelService.find(
                "kr.co.galnetra.epub.solution.partsashcontainer.main",
                application
        );

        // Serves only as an existence check; the part goes into the edit stack, not this
        // container.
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
                "kr.co.galnetra.epub.solution.parts.epubopfspinepart",
                application
        );

        // Activating the found element instead of creating another keeps the id unique in the
        // model.
        if (existingPart != null) {
            // 이미 열려있다면 포커스만 이동
            partService.showPart(existingPart, EPartService.PartState.ACTIVATE);
            return;
        }

        // MPart 생성
        MPart epubPart = partService.createPart("kr.co.galnetra.epub.solution.parts.epubopfspinepart"); // 설명자의 팝업 메뉴까지 받는다
        // These setters run after the descriptor is applied, so the id, label, contribution URI
        // and closeable flag set here replace the descriptor's values.
        epubPart.setElementId("kr.co.galnetra.epub.solution.parts.epubopfspinepart");
        epubPart.setLabel("EPUB 목차보기");
        epubPart.setContributionURI("bundleclass://epubtest03/kr.co.galnetra.epub.solution.parts.EpubOpfSpinePart");
        epubPart.setCloseable(true);

        // EditPartStack에 추가
        partStack.getChildren().add(epubPart);

        // 파트 표시
        partService.showPart(epubPart, EPartService.PartState.ACTIVATE);
    }
}
