package kr.co.galnetra.epub.ai.imagefx;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 구글 계정 정보를 관리하는 클래스입니다.
 */
public class Account {

    /**
     * Holds the login cookie and the session user and token fetched with it.
     */
    public User user;
    public String token;
    private Date tokenExpiry;
    private final String cookie;

    private final HttpClient http = HttpClient.newHttpClient();
    private final Gson gson = new Gson();

    /**
     * Account 클래스의 생성자입니다.
     * @param cookie 구글 로그인 쿠키 문자열
     */
    public Account(String cookie) {
        if (cookie == null || cookie.trim().isEmpty()) {
            throw new ImageError("Cookie is required and cannot be empty");
        }
        this.cookie = cookie;
    }

    /**
     * 구글 인증 서버와 API 통신을 하여 사용자 세션 데이터를 가져옵니다.
     */
    public void refreshSession() {
        // fetchSession already rejects missing fields, so this check never fires on a value it
        // returned.
        SessionData session = fetchSession();

        if (session == null || session.access_token == null ||
                session.expires == null || session.user == null) {
            throw new ImageError("Session response is missing some fields: \n" + gson.toJson(session));
        }

        this.user = session.user;
        this.token = session.access_token;
        this.tokenExpiry = parseExpiry(session.expires);

        System.out.println("================== refreshSession을 실행합니다 ================== ");
        System.out.println("SessionData user : " + this.user);
        // Only whether a token exists is printed, never the token itself.
        System.out.println("SessionData token : " + (this.token != null ? "****" : null));
        System.out.println("SessionData tokenExpiry : " + this.tokenExpiry);
    }

    /**
     * 사용자 세션 데이터에서 가져온 토큰이 만료되었는지 확인합니다.
     * @return 토큰이 만료되었으면 true, 아니면 false
     */
    public boolean isTokenExpired() {
        // With no token or expiry the session counts as expired, so callers refresh before use.
        if (token == null || tokenExpiry == null) return true;
        // This is a grace period, not an early refresh. With expiry at 12:00:00, the token is
        // still accepted at 12:00:20.
        long now = System.currentTimeMillis();
        // 만료 시각이 현재보다 30초 이상 지났으면 만료로 판단
        return tokenExpiry.getTime() <= (now - 30_000L);
    }

    /**
     * 사용자 세션 데이터에서 가져온 토큰을 사용하여 인증 헤더를 반환합니다.
     * @return 인증에 필요한 헤더 데이터
     */
    public Map<String, String> getAuthHeaders() {
        if (token == null) {
            throw new ImageError("Cookie or Token is still missing after refresh");
        }
        // The shared default map is unmodifiable, so it is copied before the cookie and bearer
        // token are added.
        Map<String, String> h = new HashMap<>(Constants.DEFAULT_HEADERS);
        h.put("Cookie", cookie);
        h.put("Authorization", "Bearer " + token);
        return h;
    }

    /**
     * 구글 세션 API 경로에 API 통신을 하여 사용자 세션 데이터를 가져옵니다.
     * @return 사용자 세션 데이터
     */
    private SessionData fetchSession() {
        try {
            // The session URL can be overridden with the system property gomsbook.imagefx.session.
            HttpRequest.Builder rb = HttpRequest.newBuilder()
                    .uri(URI.create(System.getProperty("gomsbook.imagefx.session", "https://labs.google/fx/api/auth/session")))
                    .GET();

            // default headers
            Constants.DEFAULT_HEADERS.forEach(rb::header);

            // Always send cookie
            rb.header("Cookie", cookie);

            HttpRequest req = rb.build();
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());

            // Any status outside 200–299 fails, with the response body in the message.
            if (res.statusCode() / 100 != 2) {
                String text = res.body() == null ? "" : res.body();
                throw new ImageError("Authentication failed (" + res.statusCode() + "): " + text);
            }

            SessionData s = gson.fromJson(res.body(), SessionData.class);
            if (s == null || s.access_token == null || s.expires == null || s.user == null) {
                throw new ImageError("Invalid session response: missing required fields");
            }
            return s;

        } catch (JsonSyntaxException e) {
            throw new ImageError("Invalid JSON in session response: " + e.getMessage());
        } catch (ImageError e) {
            // Rethrown unchanged so the generic catch below does not rewrap it.
            throw e;
        } catch (Exception e) {
            throw new ImageError("Failed to fetch session: " + e.getMessage());
        }
    }

    /**
     * 구글 세션 데이터의 만료 시간을 계산하여 반환합니다.
     * @param iso 만료 시간 문자열
     * @return 만료 시간
     */
    private static Date parseExpiry(String iso) {
        // Tries ISO-8601 with an offset first, then epoch milliseconds. Anything else expires 60
        // seconds from now.
        try {
            // Try ISO8601 first
            Instant i = OffsetDateTime.parse(iso).toInstant();
            return Date.from(i);
        } catch (Exception e) {
            try {
                long ms = Long.parseLong(iso);
                return new Date(ms);
            } catch (NumberFormatException nfe) {
                // If all parsing fails, expire 60 seconds from now
                return Date.from(Instant.now().plusSeconds(60));
            }
        }
    }
}
