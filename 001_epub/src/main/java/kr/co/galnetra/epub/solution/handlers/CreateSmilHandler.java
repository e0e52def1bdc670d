/*
 * Runs SmilWriter over all author and chapter folders and logs each processed chapter's file
 * count. Once the pass reports completion, it asks the ContentOpfManager singleton to update the
 * duration metadata. Any exception is only printed.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.io.File;
import java.util.List;

import kr.co.galnetra.epub.managers.ContentOpfManager;
import kr.co.galnetra.epub.smil.SmilWriter;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

public class CreateSmilHandler {
	@Execute
	public void execute(Shell parentShell, IEclipseContext parentContext) {
		System.out.println("EPub Smil");
        try {
	        SmilWriter.processAllAuthorAndChapters(new SmilWriter.ChapterProcessingCallback() {

				@Override
				public void onChapterProcessed(String authorFolderName, List<File> allFiles) {
					System.out.println("✅ 처리 완료: " + authorFolderName + ", 파일 수: " + allFiles.size());
				}

				@Override
				public void onComplite() {
					System.out.println("✅ 처리 완료 후 metadata 업데이트");
					// The update sits in the completion hook rather than the per-chapter callback,
					// so it is not repeated for each chapter.
					ContentOpfManager.getInstance().updateMetadataDuration();
				}
			});
        }catch (Exception e) {
        	System.out.println("✅ Exception : "+e.toString());
		}
	}
}
