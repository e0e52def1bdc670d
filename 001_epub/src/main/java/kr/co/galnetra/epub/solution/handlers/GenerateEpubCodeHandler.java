/*
 * Replaces the book identifier in the project's content.opf with a fresh urn:uuid value. It reads
 * the file as UTF-8, finds the dc:identifier element whose id is BookId, swaps its text and writes
 * the file back. It then pushes the new text into an open EpubEditorPart showing that same path,
 * so the editor matches the disk. A missing file, a missing identifier or an I/O error each ends
 * in an error dialog.
 */
package kr.co.galnetra.epub.solution.handlers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.galnetra.epub.solution.parts.EpubEditorPart;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class GenerateEpubCodeHandler {
	

	@Execute
    public void execute(Shell shell, EPartService partService) {
        String epubCode = "urn:uuid:" + java.util.UUID.randomUUID().toString();
        System.out.println("생성된 EPub 코드: " + epubCode);

        try {
            // 1. EpubBuildUtil에서 경로 가져오기
            String contentOpf = EpubBuildUtil.getProjectOEBPSContentOpfFile();
            Path contentOpfPath = Path.of(contentOpf);
            File opfFile = contentOpfPath.toFile();
            if (!opfFile.exists()) {
                MessageDialog.openError(shell, "오류", "content.opf 파일을 찾을 수 없습니다:\n" + contentOpf);
                return;
            }

            // 2. 파일 내용 읽기
            String content = Files.readString(contentOpfPath, StandardCharsets.UTF_8);

            // 3. BookId가 붙은 dc:identifier 찾기
            String newUuid = UUID.randomUUID().toString();
            String newIdentifier = "urn:uuid:" + newUuid;

            // The pattern matches an opening tag with id="BookId" or id='BookId' among its
            // attributes and lazily captures the text up to the closing tag. The dot does not
            // match newlines, so the element must sit on one line. Example: <dc:identifier
            // id="BookId">urn:uuid:abc</dc:identifier> matches, with group 1 being urn:uuid:abc.
            Pattern pattern = Pattern.compile("<dc:identifier[^>]*id=[\"']BookId[\"'][^>]*>(.*?)</dc:identifier>");
            Matcher matcher = pattern.matcher(content);
            if (!matcher.find()) {
                MessageDialog.openError(shell, "오류", "content.opf에서 BookId 식별자를 찾을 수 없습니다.");
                return;
            }

            // 4. 해당 태그 내부 텍스트만 교체
            String oldLine = matcher.group(0);
            // This rewrites the text between '>' and the next '<'. For the example above it gives
            // <dc:identifier id="BookId">urn:uuid:NEW</dc:identifier>. The replacement holds no $
            // or backslash, so replaceAll takes it literally.
            String updatedLine = oldLine.replaceAll(">.*?<", ">" + newIdentifier + "<");
            // String.replace swaps every occurrence of the exact matched text, not just the first.
            String updatedContent = content.replace(oldLine, updatedLine);

            // 5. 파일 저장
            Files.writeString(contentOpfPath, updatedContent, StandardCharsets.UTF_8);

            // 6. 열린 에디터 내용 갱신
            for (MPart part : partService.getParts()) {
                if ("kr.co.galnetra.epub.solution.parts.epubeditorpart".equals(part.getElementId())) {
                    String openedPath = (String) part.getPersistedState().get("filePath");
                    // The stored filePath must equal the path string exactly, so an editor that
                    // stores the same file under a differently written path is not refreshed.
                    if (contentOpfPath.toString().equals(openedPath)) {
                        EpubEditorPart editor = (EpubEditorPart) part.getObject();
                        if (editor != null) {
                            editor.setTextContent(updatedContent);
                            editor.setFilePath(openedPath);
                            // The editor now holds exactly what was written to disk, so the part
                            // is marked clean.
                            part.setDirty(false); // 수정 없음 상태
                        }
                        // Only the first editor that shows this file is refreshed.
                        break;
                    }
                }
            }

            MessageDialog.openInformation(shell, "EPUB 코드 생성 완료",
                "새 EPUB 코드가 적용되었습니다:\n" + newIdentifier);

        } catch (IOException e) {
            MessageDialog.openError(shell, "파일 처리 오류", e.getMessage());
        }
    }
	
}
