/*
 * Sends one prompt, with a fixed model name and streaming off, to the local text-generation
 * endpoint and returns the generated text. Every failure, whether an HTTP status or an exception,
 * comes back as a returned message starting with the error prefix instead of an exception, so
 * callers always receive a String.
 */
package kr.co.galnetra.epub.ai;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

// 로컬 Ollama 서버에 프롬프트를 보내고 응답 글을 받는다
public class OllamaCaller {
	private static final String OLLAMA_GENERATE_URL = "http://localhost:11434/api/generate";

	public static String sendPrompt(String prompt) {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("model", "llama3.2");
		body.put("prompt", prompt);
		// With stream set to false, the reply is a single JSON object, so the one response field
		// read below holds the whole text.
		body.put("stream", false);
		HttpRequest req = HttpRequest.newBuilder(URI.create(OLLAMA_GENERATE_URL))
				.timeout(Duration.ofSeconds(120))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(new Gson().toJson(body), StandardCharsets.UTF_8))
				.build();
		try {
			HttpResponse<String> resp = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			if (resp.statusCode() / 100 != 2) {
				return "Ollama 오류: HTTP " + resp.statusCode() + "\n" + resp.body();
			}
			// A body without a response field fails here with a runtime exception, which the catch
			// below also turns into an error message.
			return JsonParser.parseString(resp.body()).getAsJsonObject().get("response").getAsString();
		} catch (Exception e) {
			e.printStackTrace();
			return "Ollama 오류: " + e.getMessage();
		}
	}
}
