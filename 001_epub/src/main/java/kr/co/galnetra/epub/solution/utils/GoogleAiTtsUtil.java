/*
 * Converts Korean text to an MP3 file through the Google Cloud Text-to-Speech REST API.
 * initAccessToken loads a service account key from the path given by EpubBuildUtil and caches the
 * bearer token and its expiry in static fields. synthesizeToFile refreshes that cache, posts a
 * JSON request, and writes the decoded audio to the output file.
 */
package kr.co.galnetra.epub.solution.utils;

import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Collections;

public class GoogleAiTtsUtil {

	private static String accessToken;
	private static java.util.Date accessTokenExpiration;
	
	private static void initAccessToken() throws IOException {
		// A new token is fetched when none is cached or the cached expiry is now or past; with a
		// null expiry, an existing token is reused indefinitely.
		if(accessToken == null || (accessTokenExpiration != null && !accessTokenExpiration.after(new java.util.Date()))) {
			String ttsApiKey = EpubBuildUtil.getProjectTtsKeyPath();
			System.out.println("ttsApiKey : " + ttsApiKey);
			
			try (FileInputStream serviceAccountStream = new FileInputStream(ttsApiKey)) {
				GoogleCredentials credentials = GoogleCredentials.fromStream(serviceAccountStream)
						.createScoped(Collections.singleton("https://www.googleapis.com/auth/cloud-platform"));

				credentials.refreshIfExpired();
				AccessToken token = credentials.getAccessToken();

				if (token == null) {
					System.err.println("토큰을 가져오지 못했습니다. credentials.getAccessToken() == null");
					// Every failure path here only prints and returns, leaving accessToken at its
					// previous value.
					return;
				}
				
				accessToken = token.getTokenValue();
				accessTokenExpiration = token.getExpirationTime();
				System.out.println("Access Token 발급 완료");

			}
			catch (FileNotFoundException e) {
				System.err.println("서비스 계정 JSON 파일을 찾을 수 없습니다: " + ttsApiKey);
				e.printStackTrace();
			}
			catch (IOException e) {
				System.err.println("JSON 파일 읽기 또는 인증 중 IOException 발생");
				e.printStackTrace();
			}
			catch (Exception e) {
				System.err.println("예상치 못한 예외 발생:");
				e.printStackTrace();
			}
		}
		
	}
	
	public enum VoiceGender {
		MALE,       // 남성
		FEMALE,     // 여성
		NEUTRAL     // 중성
	}
	
	public static boolean synthesizeToFile(String text, String outputFileName, VoiceGender gender) throws IOException {
		initAccessToken();
		
		// A null gender makes this switch throw NullPointerException. Below, backslashes are
		// escaped first so the escapes added afterwards are not doubled, and MALE picks voice
		// suffix C while the others pick A.
		String ssmlGender = switch (gender) {
			case MALE -> "MALE";
			case FEMALE -> "FEMALE";
			case NEUTRAL -> "NEUTRAL";
		};
		
		// Google Cloud TTS에 전달할 JSON 문자열
		String json = """
				{
				  "input": { "text": "%s" },
				  "voice": {
				    "languageCode": "ko-KR",
				    "name": "ko-KR-Standard-%s",
				    "ssmlGender": "%s"
				  },
				  "audioConfig": {
				    "audioEncoding": "MP3"
				  }
				}
				""".formatted(text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t"), gender == VoiceGender.MALE ? "C" : "A", ssmlGender); // JSON specification 대응
		System.out.println("json : " + json);
		
		// Google Cloud TTS API 엔드포인트
		URL url = new URL(System.getProperty("gomsbook.tts.url", "https://texttospeech.googleapis.com/v1/text:synthesize"));

		// The endpoint defaults to the public synthesize URL and can be replaced with the system
		// property gomsbook.tts.url.
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Authorization", "Bearer " + accessToken);
		conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

		// JSON 본문 전송
		try (OutputStream os = conn.getOutputStream()) {
			os.write(json.getBytes("UTF-8"));
		}

		int code = conn.getResponseCode();
		System.out.println("Response Code: " + code);

		if (code == 200) {
			// audioContent is cut out by string splitting rather than JSON parsing; if that key is
			// absent, the [1] index throws ArrayIndexOutOfBoundsException.
			String response = new String(conn.getInputStream().readAllBytes(), "UTF-8");

			// 응답에서 base64 오디오 추출
			String audioContent = response.split("\"audioContent\":\\s*\"")[1].split("\"")[0];

			// base64 디코딩 후 MP3로 저장
			byte[] audioBytes = java.util.Base64.getDecoder().decode(audioContent);
			try (FileOutputStream fos = new FileOutputStream(outputFileName)) {
				fos.write(audioBytes);
			}

			System.out.println("✔ MP3 저장 완료: " + outputFileName);
			return true;
		}
		else {
			// For any non-200 status, the error body is read and discarded, so callers see only
			// false.
			new String(conn.getErrorStream().readAllBytes(), "UTF-8");
			return false;
		}
	}
}
