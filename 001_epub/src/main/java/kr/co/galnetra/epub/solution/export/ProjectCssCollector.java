package kr.co.galnetra.epub.solution.export;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Spine XHTML 문서들의 stylesheet 링크에서 CSS 경로를 수집하는 클래스
 */
public final class ProjectCssCollector {

    private ProjectCssCollector() {
    }

    /**
     * CSS를 처리하는 부분에서 파라미터: List<File> spineXhtmlFiles 설명: 실제 EPUB
     * 문서(xhtml)들을 모두 읽어서 link rel="stylesheet" 태그에서 CSS 경로를 읽어냄
     *
     * 리턴값: List<String> → ["Styles/common.css", "Styles/cover_pdf.css"] 형태
     */
    private static final Pattern LINK_STYLESHEET = Pattern.compile(
            "<link\\b[^>]*rel\\s*=\\s*\"stylesheet\"[^>]*href\\s*=\\s*\"([^\"]+)\"[^>]*/?>",
            Pattern.CASE_INSENSITIVE);

    /**
     * Only link tags with rel="stylesheet" placed before href, both in double quotes, are matched.
     * Other attribute orders or single-quoted values are not collected.
     */
    public static List<String> collectStylesheetHrefs(List<File> spineXhtmlFiles) {

        // This keeps the order in which stylesheets first appear across all files and drops
        // repeats. Entries compare as plain strings, so paths that differ only in case stay
        // separate.
        LinkedHashSet<String> set = new LinkedHashSet<>();

        for (File f : spineXhtmlFiles) {

            // 파일이 없으면 패스
            if (f == null || !f.exists()) {
                continue;
            }

            try {

                // XHTML 전체 읽기
                String xhtml = Files.readString(
                        f.toPath(),
                        StandardCharsets.UTF_8);

                // link rel="stylesheet" 를 찾기 위한 정규식 시작
                Matcher m = LINK_STYLESHEET.matcher(xhtml);

                while (m.find()) {

                    // href="..." 값 추출 (예: ../Styles/cover_pdf.css)
                    String href = m.group(1);
                    if (href == null || href.isBlank()) {
                        continue;
                    }

                    // 경로 통일 작업
                    href = href.replace('\\', '/').trim();

                    // 상대 경로를 Styles 경로로 통일
                    // "../Styles/" → "Styles/"
                    href = href.replace("../Styles/", "Styles/");

                    // "./Styles/" → "Styles/"
                    href = href.replace("./", "");

                    // 최종 결과에 추가
                    set.add(href);
                }

            } catch (Exception ignored) {

                // 일부 XHTML이 깨져 있어도 전체 수집은 계속 진행
                // PDF 변환이 전부 실패하지 않도록 방어
            }
        }

        /**
         * 중복 제거된 CSS 경로 리스트 반환
         *
         * 예: ["Styles/common.css", "Styles/cover_pdf.css"]
         */
        return new ArrayList<>(set);
    }
}
