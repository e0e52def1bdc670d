/*
 * Requests an embedding for a text from the local embeddings endpoint and returns it as a float
 * array, one entry per JSON number. A non-2xx status throws a RuntimeException that carries the
 * body. Network and interruption errors propagate through the throws clause.
 */
package kr.co.galnetra.epub.ai;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

// 로컬 Ollama 서버에서 글의 임베딩 벡터를 받는다 (XhtmlMemoryService 의 유사도 검색용)
public class OllamaClient {
	private static final String OLLAMA_EMBEDDINGS_URL = "http://localhost:11434/api/embeddings";

	public static float[] embedding(String model, String text) throws Exception {
		// Map.of rejects nulls, so a null model or text throws NullPointerException before any
		// request is sent.
		String body = new Gson().toJson(Map.of("model", model, "prompt", text));
		HttpRequest req = HttpRequest.newBuilder(URI.create(OLLAMA_EMBEDDINGS_URL))
				.timeout(Duration.ofSeconds(60))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
				.build();
		HttpResponse<String> resp = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		if (resp.statusCode() / 100 != 2) {
			throw new RuntimeException("Ollama embedding HTTP " + resp.statusCode() + " : " + resp.body());
		}
		JsonArray arr = JsonParser.parseString(resp.body()).getAsJsonObject().getAsJsonArray("embedding");
		// The vector length is whatever the reply holds: an empty array gives float[0], and a
		// reply with no embedding field fails at arr.size().
		float[] vec = new float[arr.size()];
		for (int i = 0; i < vec.length; i++) {
			vec[i] = arr.get(i).getAsFloat();
		}
		return vec;
	}
}
