/*
 * Plain holder for the user part of a session reply; toString leaves out the image field.
 */
package kr.co.galnetra.epub.ai.imagefx;

/**
 * 세션 응답의 사용자 정보
 */
public class User {
    public String name;
    public String email;
    public String image;

    @Override
    public String toString() {
        return "User{name=" + name + ", email=" + email + "}";
    }
}
