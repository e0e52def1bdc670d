/*
 * Shows an image file in the image preview part. The part is looked up by id and, when absent,
 * created and added to the preview part stack found in the application model. It is then
 * activated, and the file path is handed to it.
 */
package kr.co.galnetra.epub.solution.utils;

import kr.co.galnetra.epub.solution.parts.EpubImagePreviewPart;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

// 이미지 미리보기 파트(epubimagepreviewpart)를 미리보기 스택에 열고 이미지를 보여 준다
public class PreviewPartOpener {
	private static final String IMAGE_PREVIEW_PART = "kr.co.galnetra.epub.solution.parts.epubimagepreviewpart";
	private static final String PREVIEW_PARTSTACK = "kr.co.galnetra.epub.solution.parts.previewpartstack";

	public static void openImagePreview(MApplication application, EPartService partService, EModelService modelService, String filePath) {
		MPart part = partService.findPart(IMAGE_PREVIEW_PART);
		if (part == null) {
			part = partService.createPart(IMAGE_PREVIEW_PART);
			// The preview part stack must be present in the model, since the cast result is used
			// without a null check.
			MPartStack stack = (MPartStack) modelService.find(PREVIEW_PARTSTACK, application);
			stack.getChildren().add(part);
		}
		partService.showPart(part, EPartService.PartState.ACTIVATE);
		// showPart runs before this check, so a newly created part has its object instantiated by
		// now. A part object of any other type gets no path.
		if (part.getObject() instanceof EpubImagePreviewPart preview) {
			preview.setImagePath(filePath);
		}
	}
}
