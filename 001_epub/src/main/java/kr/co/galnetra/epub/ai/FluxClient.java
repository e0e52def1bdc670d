/*
 * Posts a JSON image request to the configured endpoint and writes the raw response bytes to a
 * file. generateToFile builds the body, sends it, and either writes the file or throws. A new
 * HttpClient and request are built on each call, so setTimeouts affects only later calls.
 */
package kr.co.galnetra.epub.ai;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;

// Flux 이미지 서버(/generate)에 프롬프트를 보내고 받은 PNG 를 파일로 저장한다
public class FluxClient {
	private final String endpoint;
	/**
	 * The connect timeout is set on the client and the read timeout on the whole request; both are
	 * in milliseconds.
	 */
	private int connectMs = 10_000;
	private int readMs = 120_000;

	public FluxClient(String endpoint) {
		this.endpoint = endpoint;
	}

	public void setTimeouts(int connectMs, int readMs) {
		this.connectMs = connectMs;
		this.readMs = readMs;
	}

	public void generateToFile(String prompt, String negative, int width, int height, double guidance, int steps, Long seed, Path out) throws IOException, InterruptedException {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("prompt", prompt);
		// negative_prompt and seed are left out of the JSON when null, rather than sent as null
		// values.
		if (negative != null) body.put("negative_prompt", negative);
		body.put("width", width);
		body.put("height", height);
		body.put("guidance", guidance);
		body.put("steps", steps);
		if (seed != null) body.put("seed", seed);
		HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(connectMs)).build();
		HttpRequest req = HttpRequest.newBuilder(URI.create(endpoint))
				.timeout(Duration.ofMillis(readMs))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(new Gson().toJson(body), StandardCharsets.UTF_8))
				.build();
		HttpResponse<byte[]> resp = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
		// Any status outside 200–299 throws with the body decoded as UTF-8, so a failed call never
		// writes the output file.
		if (resp.statusCode() / 100 != 2) {
			throw new IOException("Flux HTTP " + resp.statusCode() + " : " + new String(resp.body(), StandardCharsets.UTF_8));
		}
		// Files.write creates or truncates out, and its parent folder must already exist.
		Files.write(out, resp.body());
	}
}
