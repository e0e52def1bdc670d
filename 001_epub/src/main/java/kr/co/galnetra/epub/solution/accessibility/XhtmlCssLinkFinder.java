/*
 * Scans a page's raw text for link tags with regular expressions rather than a parser, keeps those
 * that look like stylesheets, and resolves each local href against the page's own folder. Existing
 * targets are returned as canonical files in tag order; missing ones are only reported on standard
 * error.
 */
package kr.co.galnetra.epub.solution.accessibility;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XhtmlCssLinkFinder {

    public static List<File> findLinkedCssFiles(File xhtmlFile) throws IOException {
        String html = Files.readString(xhtmlFile.toPath(), StandardCharsets.UTF_8);
        List<File> result = new ArrayList<>();

        // (?is) makes the match case-insensitive and lets a tag span several lines.
        Pattern linkPattern = Pattern.compile("(?is)<link\\b[^>]*>");
        Matcher linkMatcher = linkPattern.matcher(html);

        File xhtmlDir = xhtmlFile.getParentFile();

        while (linkMatcher.find()) {
            String tag = linkMatcher.group();

            String rel  = extractAttr(tag, "rel");
            String href = extractAttr(tag, "href");

            if (href == null || href.isBlank()) {
                continue;
            }

            // Either test is enough: rel="alternate stylesheet" passes on rel, and href="a.css"
            // with no rel passes on the extension.
            boolean isStylesheet = rel != null && rel.toLowerCase().contains("stylesheet");
            boolean isCssHref    = href.toLowerCase().contains(".css");

            if (!isStylesheet && !isCssHref) {
                continue;
            }

            if (href.startsWith("http://") || href.startsWith("https://")) {
                continue;
            }

            // 역슬래시를 슬래시로 변환
            href = href.replace("\\", "/");

            // # / ? 제거
            int hashIdx = href.indexOf('#');
            if (hashIdx >= 0) {
                href = href.substring(0, hashIdx);
            }
            // The fragment and query are cut before decoding, so an encoded %23 or %3F stays part
            // of the file name; decoding then turns "my%20style.css" into "my style.css".
            int queryIdx = href.indexOf('?');
            if (queryIdx >= 0) {
                href = href.substring(0, queryIdx);
            }

            // URL 디코딩
            href = URLDecoder.decode(href, StandardCharsets.UTF_8);

            // Canonical form resolves dot segments, so "../Styles/a.css" from Text/ch1.xhtml
            // becomes the a.css file in the Styles folder beside Text.
            File cssFile = new File(xhtmlDir, href).getCanonicalFile();

            if (cssFile.exists() && cssFile.isFile()) {
                result.add(cssFile);
            } else {
                System.err.println("CSS 파일 없음: " + cssFile.getAbsolutePath());
            }
        }

        return result;
    }

    // <link> 태그 안에서 특정 속성 값(attrName)을 추출
    private static String extractAttr(String tag, String attrName) {
        // Only quoted values match, and the closing quote must equal the opening one; an unquoted
        // attribute returns null, and the first match in the tag is the one returned.
        Pattern pattern = Pattern.compile(
            "(?is)\\b" + Pattern.quote(attrName) + "\\s*=\\s*([\"'])(.*?)\\1"
        );
        Matcher matcher = pattern.matcher(tag);
        if (matcher.find()) {
            return matcher.group(2).trim();
        }
        return null;
    }
}
