package kr.co.galnetra.epub.ai.imagefx;

/**
 * 세션 API 응답 (access_token, expires, user)
 */
public class SessionData {
    public User user;
    public String expires;
    public String access_token;
}
