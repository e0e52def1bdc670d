package kr.co.galnetra.epub.ai.imagefx;

/**
 * 쿠키 헤더 문자열을 반환하는 유틸리티 클래스입니다.
 * 현재는 빈 문자열을 반환합니다.
 */
public class CookieFetcher {
    /**
     * Always returns an empty string, which the Account constructor rejects with ImageError.
     */
    public static String fetchCookieHeaderWithPlaywright() {
        return "";
    }
}
