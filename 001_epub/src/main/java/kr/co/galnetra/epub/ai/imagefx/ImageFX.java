/*
 * Wraps three JSON POST calls behind one account built from a cookie: image generation, fetching
 * one stored image by its key, and captioning a local image file. Every call goes through post,
 * which refreshes the session when the token reports expired, copies the account's auth headers
 * onto the request, and turns transport errors and non-2xx replies into ImageError. Image objects
 * in the reply are mapped to Image by toImage, which fills in defaults for absent fields. All
 * calls on one instance share the account, the HTTP client and the Gson instance.
 */
package kr.co.galnetra.epub.ai.imagefx;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/**
 * ImageFX API 호출 클래스입니다. 쿠키로 세션(Account)을 얻어 이미지 생성, ID 로 이미지 조회, 이미지 캡션 생성을 합니다.
 * API 주소는 설정 gomsbook.imagefx.api (기본 https://aisandbox-pa.googleapis.com/v1) 입니다.
 */
public class ImageFX {
    /**
     * Read once when the class loads, so changing the system property later has no effect.
     */
    public static final String API_URL = System.getProperty("gomsbook.imagefx.api", "https://aisandbox-pa.googleapis.com/v1");

    private final Account account;
    private final HttpClient http = HttpClient.newHttpClient();
    private final Gson gson = new Gson();

    public ImageFX(String cookie) {
        this.account = new Account(cookie);
    }

    /**
     * 프롬프트로 이미지를 생성합니다. 실패하면 retries 번까지 다시 시도합니다.
     */
    public List<Image> generateImage(Prompt prompt, int retries) {
        JsonObject input = new JsonObject();
        input.addProperty("candidatesCount", prompt.numberOfImages);
        input.addProperty("prompt", prompt.prompt);
        if (prompt.seed != null) input.addProperty("seed", prompt.seed);
        JsonObject body = new JsonObject();
        body.add("userInput", input);
        // The session id is a semicolon followed by the current epoch milliseconds, built once so
        // every retry sends the same body.
        body.addProperty("sessionId", ";" + System.currentTimeMillis());
        body.addProperty("modelNameType", prompt.generationModel.getValue());
        body.addProperty("aspectRatio", prompt.aspectRatio.getValue());

        RuntimeException last = null;
        // The loop makes retries + 1 attempts; for example, retries = 2 allows three posts, and
        // only the last failure is thrown.
        for (int attempt = 0; attempt <= retries; attempt++) {
            try {
                JsonObject res = post(API_URL + ":runImageFx", body);
                List<Image> images = new ArrayList<>();
                // Images from all panels are flattened into one list. A reply without imagePanels
                // or generatedImages fails with a runtime exception, and that failure is retried
                // like any other.
                for (JsonElement panel : res.getAsJsonArray("imagePanels")) {
                    for (JsonElement g : panel.getAsJsonObject().getAsJsonArray("generatedImages")) {
                        images.add(toImage(g.getAsJsonObject()));
                    }
                }
                // An empty result counts as a failure, so it is retried instead of returned.
                if (images.isEmpty()) throw new ImageError("No images returned");
                return images;
            } catch (RuntimeException e) {
                last = e;
            }
        }
        throw last;
    }

    /**
     * 생성된 이미지를 mediaGenerationId 로 다시 받아옵니다.
     */
    public Image getImageFromId(String mediaId) {
        JsonObject body = new JsonObject();
        body.addProperty("mediaKey", mediaId);
        // The reply's image object goes through the same toImage mapping, and no retry is made
        // here.
        return toImage(post(API_URL + ":fetchMedia", body).getAsJsonObject("image"));
    }

    /**
     * 이미지 파일을 보내 그 이미지를 설명하는 캡션을 count 개 받습니다.
     */
    public List<String> generateCaptionsFromImage(String path, Constants.ImageType type, int count) {
        try {
            // The whole file is read into memory and sent base64-encoded inside a data URI built
            // from the type value; for example, png gives data:image/png;base64,...
            String encoded = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(path)));
            JsonObject body = new JsonObject();
            body.addProperty("rawBytes", "data:image/" + type.getValue() + ";base64," + encoded);
            body.addProperty("candidatesCount", count);
            List<String> captions = new ArrayList<>();
            for (JsonElement c : post(API_URL + ":runImageCaption", body).getAsJsonArray("candidates")) {
                captions.add(c.getAsJsonObject().get("output").getAsString());
            }
            return captions;
        } catch (java.io.IOException e) {
            throw new ImageError("Failed to read image: " + e.getMessage());
        }
    }

    private JsonObject post(String url, JsonObject body) {
        // The token check runs before every request, so a retry loop can refresh the session
        // between attempts.
        if (account.isTokenExpired()) {
            account.refreshSession();
        }
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(url))
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)));
        account.getAuthHeaders().forEach(rb::header);
        HttpResponse<String> res;
        try {
            res = http.send(rb.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new ImageError("Request failed: " + e.getMessage());
        }
        if (res.statusCode() / 100 != 2) {
            throw new ImageError("Server returned " + res.statusCode() + ": " + res.body());
        }
        return JsonParser.parseString(res.body()).getAsJsonObject();
    }

    private static Image toImage(JsonObject g) {
        ImageArg arg = new ImageArg();
        // Absent fields become null, except seed, which defaults to 0, and workflowId, which gets
        // a new random UUID.
        arg.encodedImage = g.has("encodedImage") ? g.get("encodedImage").getAsString() : null;
        arg.seed = g.has("seed") ? g.get("seed").getAsLong() : 0L;
        arg.prompt = g.has("prompt") ? g.get("prompt").getAsString() : null;
        arg.modelNameType = g.has("modelNameType") ? Constants.Model.valueOf(g.get("modelNameType").getAsString()) : null;
        arg.aspectRatio = g.has("aspectRatio") ? Constants.AspectRatio.fromValue(g.get("aspectRatio").getAsString()) : null;
        arg.workflowId = g.has("workflowId") ? g.get("workflowId").getAsString() : UUID.randomUUID().toString();
        arg.mediaGenerationId = g.has("mediaGenerationId") ? g.get("mediaGenerationId").getAsString() : null;
        arg.fingerprintLogRecordId = g.has("fingerprintLogRecordId") ? g.get("fingerprintLogRecordId").getAsString() : null;
        return new Image(arg);
    }
}
