package kr.co.galnetra.epub.policy;

import java.util.Comparator;

import kr.co.galnetra.epub.menu.ExplorerNode;
import kr.co.galnetra.epub.solution.accessibility.HeadingRow;
import kr.co.galnetra.epub.solution.opf.ManifestImageRow;
import kr.co.galnetra.epub.solution.opf.ManifestTextRow;
import kr.co.galnetra.epub.solution.opf.SpineRow;

/**
 * 파일 정렬 우선순위를 전 모듈에서 단일화하기 위한 정책 클래스.
 * - 1 : cover.xhtml, nav.xhtml, loi.xhtml, lot.xhtml, author.xhtml
 * - 2 : chapter(1-N, 1-1-N, 2, 2-N, 2-N-N...)
 * - 3 : 그 외 파일
 * - 4 : copyright.xhtml, publisher.xhtml / 이름에 "판권"이 들어간 파일
 */
public final class TextOrderPolicy {
    private TextOrderPolicy() {}

    // === 정렬 키 베이스 ===
    private static final int KEY_FIXED_BASE   = 10;          // 고정 파일들(현재 사용 안 함)
    private static final int KEY_CHAPTER_BASE = 100_000;     // chapter* 그룹 기준 (major*1000 + minor로 확장)
    private static final int KEY_OTHER        = 900_000_000; // 그 외 파일들(조기 배치 금지 대상)
    private static final int KEY_LAST         = 1_000_000_000; // copyright/publisher/판권: 항상 마지막

    // === 핵심 매핑 규칙 ===
    public static int orderKey(String fileNameOrHref){
        // A null name becomes empty and so gets KEY_OTHER.
        String name = normalizeName(fileNameOrHref); // 소문자 + 경로 제거

        // Checked first, so a last-page name wins even when it starts with "chapter".
        if (isLastPage(name)) return KEY_LAST;              // 항상 최하단

        if (name.equals("cover.xhtml"))     return 10;
        if (name.equals("nav.xhtml"))       return 11;
        if (name.equals("loi.xhtml"))       return 12;
        if (name.equals("lot.xhtml"))       return 13;
        if (name.equals("author.xhtml"))    return 14;
        // The key is 100,000 + major*1000 + minor, e.g. chapter2-3.xhtml gives 102003. A third
        // number is ignored, and a minor of 1000 or more reaches the next major's range.
        if (name.startsWith("chapter")) {
            // chapter1-N, chapter1-1-N, chapter2-N, chapter2-N-N ... 자연 정렬 느낌으로 키 계산
            int[] parts = extractChapterNumbers(name); // {major, minor}
            // 마지막 페이지보다 뒤로 가지 않도록 제한
            return Math.min(KEY_CHAPTER_BASE + parts[0] * 1000 + parts[1], KEY_LAST - 1);
        }

        // 기타 파일 → chapter 뒤, 마지막 페이지 앞
        return KEY_OTHER;
    }

    // === Comparator 제공 ===

    /** 탐색기/파일 목록 정렬(ExplorerNode) */
    public static Comparator<ExplorerNode> explorerNodeComparator() {
        return Comparator.comparingInt(n -> orderKey(n.name));
    }

    /** HeadingRow 정렬 (파일 순서, 제목 행 우선, 인덱스 순) */
    public static Comparator<HeadingRow> headingRowComparator() {
        // Rows of files that share a key, such as all KEY_OTHER files, are ordered together by row
        // type and index rather than file by file.
        return Comparator
                .comparingInt((HeadingRow r) -> orderKey(r.getFile().getName()))
                .thenComparingInt(r -> r.getRowType() == HeadingRow.RowType.TITLE ? 0 : 1)
                .thenComparingInt(HeadingRow::getIndex);
    }

    /** href 목록 정렬 */
    public static Comparator<String> hrefComparator() {
        // Equal keys compare as 0, so a stable sort keeps their input order.
        return Comparator.comparingInt(TextOrderPolicy::orderKey);
    }

    /** OPF - spine */
    public static Comparator<SpineRow> spineRowComparator(){
        return Comparator.comparingInt(r -> orderKey(r.getFileName()));
    }

    /** OPF - manifest.item */
    public static Comparator<ManifestTextRow> ManifestTextRowComparator(){
        return Comparator.comparingInt(r -> orderKey(r.getHref()));
    }
    /** OPF - manifest.item */
    public static Comparator<ManifestImageRow> ManifestImageRowComparator(){
        return Comparator.comparingInt(r -> orderKey(r.getHref()));
    }


    // =========================================================================
    // Helpers
    // =========================================================================

    private static String normalizeName(String fileNameOrHref){
        if(fileNameOrHref == null) return "";
        String s = fileNameOrHref.trim().toLowerCase();
        // 경로가 섞여들어오더라도 파일명만 추출
        int slash = s.lastIndexOf('/');
        // Only '/' is treated as a path separator.
        if (slash>=0) s = s.substring(slash+1);
        return s;
    }

    private static boolean isLastPage(String nameLower){
        if (nameLower.equals("copyright.xhtml")) return true;
        if (nameLower.equals("publisher.xhtml")) return true;
        if (nameLower.contains("판권")) return true;
        return false;
    }

    /** "chapter1-2-3.xhtml" → {1,2} 형태로 major, minor 추출 (minor 없으면 0) */
    private static int[] extractChapterNumbers(String fileNameLower){
        String n = fileNameLower.toLowerCase();
        if (n.endsWith(".xhtml")) n = n.substring(0, n.length()-".xhtml".length());
        // Removes every occurrence of "chapter", not just the prefix.
        n = n.replace("chapter", "");
        int major = 0, minor = 0;
        // A token with no digits, as in chapter.xhtml, makes parseInt throw. The fallback key
        // 100,000 + 999,999,000 + 999,999 is clamped to 999,999,999, which places it after
        // KEY_OTHER files and before the last pages.
        try{
            String[] tokens = n.split("[-_]");
            // Non-digits are stripped, so chapter01a gives major 1.
            major = Integer.parseInt(tokens[0].replaceAll("[^0-9]", ""));
            if (tokens.length >= 2) minor = Integer.parseInt(tokens[1].replaceAll("[^0-9]", ""));
        } catch(Exception e){
            // 파싱 실패 시 chapter 그룹의 맨 뒤쪽으로 밀어냄
            return new int[]{999_999, 999_999};
        }
        return new int[]{major, minor};
    }
}
