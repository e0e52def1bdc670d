package kr.co.galnetra.epub.template;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class TemplateManager {
	// 모든 템플릿 파일 이름 배열
	private static final String[] TEMPLATE_FILES = { "basic.xhtml", "photo.xhtml", "dialogue.xhtml" };

	// 플러그인 번들 리소스를 외부 디렉토리로 복사하는 메서드
	// 프로젝트 내 "/templates" 폴더에 있는 모든 템플릿 파일을 외부 디렉토리로 복사
	public static void copyTemplatesToExternalDir() throws IOException {
		// 사용자 홈 디렉토리 경로 가져오기
		String userHome = System.getProperty("user.home");
		// 템플릿 파일을 저장할 외부 디렉토리 생성
		File templatesDir = new File(userHome, "GomsBookEditor/templates");

		if (!templatesDir.exists()) {
			templatesDir.mkdirs(); // 디렉토리가 존재하지 않으면 생성
		}

		// 현재 플러그인 번들 가져오기
		Bundle bundle = Platform.getBundle("epubtest03");
		// A null result means no bundle with this symbolic name is installed, and this is reported
		// as an IOException.
		if (bundle != null) {
			// 각 템플릿 파일 복사
			for (String filename : TEMPLATE_FILES) {
				// 번들 내 템플릿 파일 경로
				String resourcePath = "/templates/" + filename;

				// 템플릿 파일 복사
				try (InputStream is = bundle.getEntry(resourcePath).openStream()) {
					// The copy runs on every call, so edits to these files in the home folder are
					// overwritten.
					File destFile = new File(templatesDir, filename);
					// 파일 복사 (기존 파일 덮어쓰기)
					Files.copy(is, destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					// 파일 복사 중 오류 발생 시 예외 처리
					throw new IOException("템플릿 복사 실패: " + filename, e);
				}
			}
		} else {
			// 번들을 찾을 수 없는 경우 예외 발생
			throw new IOException("Bundle not found");
		}
	}
}
