/*
 * Collects static helpers used across the editor: a license check over HTTP, a per-machine id kept
 * in a file, and string conversions for file names and paths. It also holds workspace glue that
 * maps a disk file to its workspace file and announces the file's change on the event broker. The
 * methods share no state.
 */
package kr.co.galnetra.epub.solution.utils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.e4.core.services.events.IEventBroker;

public class CommonUtil {

	// 라이선스 서버 주소 (-Dgomsbook.license.server 로 바꿀 수 있다)
	public static final String LICENSE_SERVER = System.getProperty("gomsbook.license.server", "https://license.example");

	/**
	 * 라이선스 서버에 키/이메일/디바이스/제품을 보내 검증한다.
	 * 서버의 응답 코드를 돌려준다: 200 통과, 301 실패, 302 만료, 303 이메일, 304 디바이스, 305 제품 불일치.
	 * 서버에 닿지 못하면 -1.
	 */
	public static int verifyLicenseFromServer(String licenseKey, String licenseEmail, String licenseDeviceId, String licenseProduct) {
		// Each value is URL-encoded as UTF-8 into a form body.
		String requestBody = String.format("key=%s&email=%s&device=%s&product=%s",
				URLEncoder.encode(licenseKey, StandardCharsets.UTF_8),
				URLEncoder.encode(licenseEmail, StandardCharsets.UTF_8),
				URLEncoder.encode(licenseDeviceId, StandardCharsets.UTF_8),
				URLEncoder.encode(licenseProduct, StandardCharsets.UTF_8));
		try {
			HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
			HttpRequest request = HttpRequest.newBuilder(URI.create(LICENSE_SERVER + "/product/license_verify.php"))
					.timeout(Duration.ofSeconds(20))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(requestBody))
					.build();
			// Only the HTTP status becomes the result, and the response body is discarded;
			// connection errors and interruptions give -1.
			return client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			return -1;
		}
	}

	// 이 기기의 고유값 (~/.ges-device-id, 없으면 만들어 저장)
	public static String getDeviceId() {
		Path uuidFile = Path.of(EpubDialogUtil.UUID_FILE);
		try {
			if (Files.exists(uuidFile)) {
				// An existing id is reused, trimmed of surrounding whitespace. Only a missing file
				// makes a new random UUID, and an I/O failure yields an empty string.
				return Files.readString(uuidFile, StandardCharsets.UTF_8).trim();
			}
			String deviceId = UUID.randomUUID().toString();
			Files.writeString(uuidFile, deviceId, StandardCharsets.UTF_8);
			return deviceId;
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static boolean isImageFile(String name) {
		String n = name.toLowerCase();
		return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".gif") || n.endsWith(".bmp");
	}

	// 요소별 음성 파일명(요소 id + .mp3, 예: chapter1_p_3.mp3)에서 장 id(chapter1)를 꺼낸다
	public static String extractChapterIdFromMp3Name(String mp3) {
		// First drops a case-insensitive .mp3, then a trailing _word_number: chapter1_p_3.mp3
		// becomes chapter1_p_3, then chapter1. A name without that suffix comes back with only the
		// extension removed.
		return mp3.replaceFirst("(?i)\\.mp3$", "").replaceFirst("_[A-Za-z0-9]+_\\d+$", "");
	}

	// 파일 경로에 맞는 워크스페이스 파일 (프로젝트 밖이면 null)
	public static IFile toIFile(File f) {
		IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(f.toURI());
		// When several workspace files map to one location, the first one is taken.
		return files.length > 0 ? files[0] : null;
	}

	// 파일이 바뀌었음을 알린다: 같은 파일을 연 편집기가 다시 읽는다
	public static void updateFileEditorView(IEventBroker broker, IFile file) {
		if (file == null) return;
		try {
			// Refreshing first makes the workspace see the change on disk; the event is still
			// posted if the refresh fails.
			file.refreshLocal(IResource.DEPTH_ZERO, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		Map<String, Object> data = new HashMap<>();
		data.put("iFile", file);
		// post delivers the event asynchronously, with the file under the key iFile.
		broker.post("gomsbook/event/xhtmlUpdated", data);
	}

	// 줄바꿈을 <br/> 로
	public static String convertNltoBr(String text) {
		// Handles both \n and \r\n, so "a\r\nb" gives a<br/>b; null gives an empty string.
		return text == null ? "" : text.replaceAll("\\r?\\n", "<br/>");
	}

	// 템플릿의 ${이름} 을 값으로 바꾼다
	public static String replaceVariables(String template, java.util.Map<String, String> values) {
		for (java.util.Map.Entry<String, String> entry : values.entrySet()) {
			// Plain text replacement, not regex; entries apply in the map's iteration order.
			template = template.replace("${" + entry.getKey() + "}", entry.getValue());
		}
		return template;
	}

	// ../Styles/ 상대 경로를 프로젝트의 CSS 파일 URI 로 (미리보기 브라우저용)
	public static String changeStylePath(String projectFullPath, String htmlContent) {
		java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\.\\./Styles/([^\"'>]+)").matcher(htmlContent);
		StringBuilder sb = new StringBuilder();
		while (matcher.find()) {
			String styleUri = new java.io.File(projectFullPath, "OEBPS/Styles/" + matcher.group(1)).toURI().toString();
			// quoteReplacement keeps a $ or backslash in the URI from being read as a group
			// reference. The captured name stops at a quote or >.
			matcher.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(styleUri));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}
