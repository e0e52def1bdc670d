/*
 * Keeps the project's OEBPS/content.opf in a static field and passes it to OpfNcxUpdater to
 * register text files and images and to update metadata. getInstance re-resolves that file on
 * every call, so the methods always use the currently configured project name.
 * ensureAccessibilityMetadata is separate: it takes any File and inserts fixed accessibility
 * entries by editing the text directly.
 */
package kr.co.galnetra.epub.managers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import kr.co.galnetra.epub.solution.preferences.EpubPreferenceManager;
import kr.co.galnetra.epub.solution.utils.OpfNcxUpdater;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.ResourcesPlugin;

public class ContentOpfManager {

	private static ContentOpfManager instance;
	/**
	 * Shared by all instance methods. It stays null until setContentOpf runs, which getInstance
	 * always calls before returning.
	 */
	private static IFile fileContentOpf;
	
	/**
	 * Each entry is matched as exact text, so the same meta with different spacing or attribute
	 * order counts as missing and is added again.
	 */
	private static final String[] REQUIRED_METADATA = {
		    "<meta property=\"schema:accessMode\">textual</meta>",
		    "<meta property=\"schema:accessModeSufficient\">textual</meta>",
		    "<meta property=\"schema:accessibilitySummary\">이 전자책은 구조적 탐색 및 텍스트 기반 접근이 가능합니다.</meta>",
		    "<meta property=\"schema:accessibilityFeature\">tableOfContents</meta>",
		    "<meta property=\"schema:accessibilityHazard\">none</meta>",
		    "<meta property=\"schema:accessibilityFeature\">structuralNavigation</meta>"
		};
	
	private ContentOpfManager() {
		
	}
	
	public static ContentOpfManager getInstance() {
		if (null == instance) {
			instance = new ContentOpfManager();
		}
		
		setContentOpf();
		
		return instance;
	}
	
	public static void setContentOpf() {
		
		String projectName = EpubPreferenceManager.getInstance().getProjectName();
		
		IFolder iFolder = ResourcesPlugin
				.getWorkspace()
				.getRoot()
				.getProject(projectName)
				.getFolder("OEBPS/Text");
		
		// The Text folder is used only to reach its project, and the path is resolved from the
		// project root.
		fileContentOpf = iFolder.getProject().getFile("OEBPS/content.opf");
		
	}
	
	public void updateMenifestAndSpine(String fileName) {
		
		System.out.println("updateMenifestAndSpine()");
        
        System.out.println("updateMenifestAndSpine() fileName : " + fileName);
        
        String projectName = EpubPreferenceManager.getInstance().getProjectName();
        
        System.out.println("updateMenifestAndSpine() projectName : " + projectName);

        boolean isXhtml = fileName.toLowerCase().endsWith(".xhtml");
        boolean addToScripted = false;
        boolean addLinearNo = false;
        
        IFolder iFolder = ResourcesPlugin
        		.getWorkspace()
    			.getRoot()
    			.getProject(projectName)
    			.getFolder("OEBPS/Text");
        
        // Example: "ch01.xhtml" becomes "OEBPS/Text/ch01.xhtml" and then "Text/ch01.xhtml",
        // relative to the OPF's folder.
        String href = iFolder.getProjectRelativePath().append(fileName).toString().substring("OEBPS/".length()); // "Text/..."부터 시작
        
        // 공백이나 한글 등 id로 부적절한 문자 처리
        String id = fileName.replaceAll("[^a-zA-Z0-9]", "_");

        // isXhtml is true only for .xhtml names, and the scripted and linear-no flags are always
        // false on this path.
        OpfNcxUpdater.addFileToOpf(
                fileContentOpf,
                id,
                href,
                OpfNcxUpdater.getMediaType(fileName),
                isXhtml, addToScripted, addLinearNo
        );
		
	}
	
	public void updateMetadata(String chapter, String totalDurationStr) {
		
		OpfNcxUpdater.addMetadataToOpf(fileContentOpf, chapter, totalDurationStr);
		
	}
	
	public void updateMetadataDuration() {
		
		OpfNcxUpdater.setTotalDuration(fileContentOpf);
		
	}
	
	public void addImage(String imgName) {
		
		String projectName = EpubPreferenceManager.getInstance().getProjectName();
        
        IFolder iFolder = ResourcesPlugin
        		.getWorkspace()
    			.getRoot()
    			.getProject(projectName)
    			.getFolder("OEBPS/Images");
        
        String fullPath = iFolder.getProjectRelativePath().append(imgName).toString();
        // The prefix is stripped only if present, so "OEBPS/Images/cover.jpg" becomes
        // "Images/cover.jpg".
        String href = fullPath.startsWith("OEBPS/") ? fullPath.substring("OEBPS/".length()) : fullPath; // 예: Images/파일명.jpg
        
        // Hangul syllables are kept, so "표지 1.jpg" becomes "표지_1_jpg".
        String id = imgName.replaceAll("[^a-zA-Z0-9가-힣]", "_"); // 한글 허용

        boolean isXhtml = imgName.toLowerCase().endsWith(".xhtml");
        // Unlike updateMenifestAndSpine, the scripted flag here follows isXhtml.
        boolean addToScripted = isXhtml;
        boolean addLinearNo = false;
        
        OpfNcxUpdater.addFileToOpf(
                fileContentOpf,
                id,
                href,
                OpfNcxUpdater.getMediaType(imgName),
                isXhtml, addToScripted, addLinearNo
        );
		
	}
	
	/**
	 * Reads and writes the whole file as UTF-8, and logs IOException instead of throwing it, so
	 * callers can't detect failure.
	 */
	public static void ensureAccessibilityMetadata(File opfFile) {
        try {
            String content = Files.readString(opfFile.toPath());

            // Uses the first occurrence of each tag. If either is missing, it logs and returns
            // without writing anything.
            int metadataStart = content.indexOf("<metadata");
            int metadataEnd = content.indexOf("</metadata>");
            if (metadataStart == -1 || metadataEnd == -1) {
                System.err.println("❌ metadata 태그를 찾을 수 없습니다.");
                return;
            }

            // New entries go at the end of before, so each lands just before </metadata> on its
            // own line, indented four spaces. The check also sees entries added earlier in this
            // loop, so a second run adds nothing.
            String before = content.substring(0, metadataEnd);
            String after = content.substring(metadataEnd);

            for (String meta : REQUIRED_METADATA) {
                if (!before.contains(meta)) {
                    before += "\n    " + meta;
                    System.out.println("➕ 메타데이터 추가: " + meta);
                } else {
                    System.out.println("✅ 이미 존재: " + meta);
                }
            }

            String updated = before + after;
            // Rewrites the file even when nothing was added, in which case updated equals the
            // original content.
            Files.writeString(opfFile.toPath(), updated, StandardOpenOption.TRUNCATE_EXISTING);

            System.out.println("✅ OPF 메타데이터 업데이트 완료: " + opfFile.getAbsolutePath());

        } catch (IOException e) {
            System.err.println("❌ 파일 처리 중 오류 발생: " + e.getMessage());
        }
    }
	
}
