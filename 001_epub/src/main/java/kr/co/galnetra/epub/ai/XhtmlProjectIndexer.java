package kr.co.galnetra.epub.ai;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * XHTML 프로젝트 인덱서
 * - 프로젝트의 텍스트 디렉토리에 있는 XHTML 파일에서 제목, 문단, 이미지, 테이블, 소스코드, 리스트 항목을 추출하여 메모리 서비스에 스니펫으로 저장합니다.
 * - 파일의 SHA1 값을 기록하여 변경되지 않은 파일은 건너뜁니다.
 */
public class XhtmlProjectIndexer {
    private final XhtmlMemoryService memory;

    public XhtmlProjectIndexer(XhtmlMemoryService memory) {
        this.memory = memory;
    }

    /**
     * XHTML 프로젝트의 텍스트 디렉토리에 있는 모든 파일에 대하여 인덱스 작업을 합니다.
     * @param textDir 프로젝트의 텍스트 디렉토리
     * @param log 로그 메시지를 전달할 Consumer 함수
     */
    public void indexAll(File textDir, Consumer<String> log) {
        if (textDir == null || !textDir.isDirectory()) {
            log.accept("Text 디렉토리를 찾지 못했습니다: " + textDir);
            return;
        }
        // Matches the extension case-insensitively, so "A.XHTML" is included. listFiles returns
        // null on an I/O error, and that case is handled below.
        File[] xhs = textDir.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".xhtml"));
        if (xhs == null || xhs.length == 0) {
            log.accept("XHTML 파일이 없습니다: " + textDir);
            return;
        }
        int ok = 0, fail = 0;
        // A failing file is counted and logged, and the loop moves on. Its SHA1 is never stored,
        // so the next run indexes it again.
        for (File f : xhs) {
            try {
                indexOneFile(f, log);
                ok++;
            } catch (Exception e) {
                fail++;
                log.accept("인덱싱 실패: " + f.getName() + " - " + e.getMessage());
            }
        }
        log.accept("인덱싱 완료. 성공 " + ok + "개, 실패 " + fail + "개");
    }

    /**
     * XHTML 프로젝트의 텍스트 디렉토리에 있는 파일 중 하나에 대하여 인덱스 작업을 합니다.
     * @param file 프로젝트 디렉토리 안의 XHTML 파일
     * @param log 로그 메시지를 전달할 Consumer 함수
     */
    public void indexOneFile(File file, Consumer<String> log) throws Exception {
        // The key is always built under "OEBPS/Text/" from the bare file name, whatever textDir
        // is. Stored hashes and snippets are both looked up by this key.
        final String relPath = "OEBPS/Text/" + file.getName();
        final String sha1 = sha1OfFile(file);

        // 변경 감지: 이전 SHA1과 다르면 기존 스니펫 삭제 후 재색인
        String prev = memory.getStoredSha1(relPath);
        // The comparison ignores case, so a hash stored in upper-case hex still counts as
        // unchanged.
        if (prev != null && prev.equalsIgnoreCase(sha1)) {
            log.accept("변경 없음(스킵): " + file.getName());
            return;
        }
        // This also runs for files with no stored hash. That clears snippets left by an earlier
        // run that failed before the hash was recorded.
        memory.deleteSnippetsByFile(relPath); // 변경되었거나 지난번 색인이 중간에 실패한 파일
        if (prev != null && !prev.equalsIgnoreCase(sha1)) {
            log.accept("변경 감지 → 기존 스니펫 삭제: " + file.getName());
        }

        // 표지 스킵 (cover.xhtml)
        String lower = file.getName().toLowerCase(Locale.ROOT);
        if (lower.equals("cover.xhtml")) {
            log.accept("건너뜀(cover): " + file.getName());
            // The cover gets no snippets, only a hash, so it is skipped until it changes.
            memory.upsertFileSha1(relPath, sha1); // 해시만 기록해 변경 감지 가능하게
            return;
        }

        Document doc = Jsoup.parse(file, "UTF-8");
        doc.outputSettings().charset(StandardCharsets.UTF_8);

        // 1) 제목/문단
        for (int h = 1; h <= 6; h++) {
            for (Element e : doc.select("h" + h)) {
                String id = e.hasAttr("id") ? e.attr("id") : null;
                String txt = safeText(e);
                addSnippetMaybe(txt, relPath, id, log);
            }
        }
        for (Element p : doc.select("p")) {
            String id = p.hasAttr("id") ? p.attr("id") : null;
            String txt = safeText(p);
            addSnippetMaybe(txt, relPath, id, log);
        }

        // 2) 이미지: alt/캡션
        for (Element img : doc.select("img")) {
            String id = img.hasAttr("id") ? img.attr("id") : null;
            String alt = img.hasAttr("alt") ? img.attr("alt") : "";
            // Images with neither alt nor id are dropped. An image with an id but no alt is still
            // indexed under a placeholder.
            if (alt.isBlank() && id == null) continue;
            String caption = findNearbyFigcaption(img);
            String txt = "[이미지] " + (alt.isBlank() ? "(alt 없음)" : alt)
                    + (caption != null ? " | 캡션: " + caption : "");
            addSnippetMaybe(txt, relPath, id, log);
        }

        // 3) 테이블: caption, 없으면 id
        for (Element t : doc.select("table")) {
            String id = t.hasAttr("id") ? t.attr("id") : null;
            String cap = Optional.ofNullable(t.selectFirst("caption")).map(Element::text).orElse("");
            // The text falls back to the id and then to a placeholder. It is never blank, so every
            // table is added.
            String txt = "[표] " + (cap.isBlank() ? (id != null ? id : "(제목없음)") : cap);
            addSnippetMaybe(txt, relPath, id, log);
        }

        // 4) 코드블록: pre, code
        for (Element pre : doc.select("pre")) {
            String id = pre.hasAttr("id") ? pre.attr("id") : null;
            // The cap counts the "[코드] " prefix, and trimLength adds " …", so the result can reach
            // 802 characters.
            String txt = trimLength("[코드] " + pre.text(), 800);
            addSnippetMaybe(txt, relPath, id, log);
        }
        // inline code (pre 밖의 code)
        for (Element code : doc.select("code")) {
            // The text of a pre already includes its nested code, so that code is not added a
            // second time.
            if (code.closest("pre") != null) continue; // pre 안의 code 중복 방지
            String id = code.hasAttr("id") ? code.attr("id") : null;
            String txt = trimLength("[코드] " + code.text(), 400);
            addSnippetMaybe(txt, relPath, id, log);
        }

        // 5) 리스트 항목 (8자 이상)
        for (Element li : doc.select("li")) {
            String id = li.hasAttr("id") ? li.attr("id") : null;
            String txt = safeText(li);
            // Length is measured after whitespace is collapsed. For example, "a  b" counts as 3
            // characters and is skipped.
            if (txt.length() >= 8) addSnippetMaybe(txt, relPath, id, log);
        }

        // The hash is stored only after every snippet was added. Any exception above leaves it
        // unset, and the file is retried.
        memory.upsertFileSha1(relPath, sha1);
        log.accept("색인 완료: " + file.getName());
    }

    /**
     * 텍스트 로컬 파일의 SHA1 값을 계산합니다.
     * @param f 텍스트 파일
     * @return 텍스트 파일의 SHA1 값
     * @throws Exception 텍스트 파일의 SHA1 값 계산 중 오류 발생 시
     */
    private static String sha1OfFile(File f) throws Exception {
        try (FileInputStream is = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) md.update(buf, 0, n);
            byte[] dig = md.digest();
            StringBuilder sb = new StringBuilder();
            // Two lower-case hex digits per byte, so a SHA-1 gives 40 characters.
            for (byte b : dig) sb.append(String.format("%02x", b));
            return sb.toString();
        }
    }

    /**
     * 요소의 텍스트를 문자열로 반환합니다.
     * @param e 요소
     * @return 요소의 텍스트
     */
    private static String safeText(Element e) {
        String t = e.text();
        if (t == null) t = "";
        // Whitespace runs become one space. The aria-label fallback is used as given, without
        // collapsing.
        t = t.replaceAll("\\s+", " ").trim();
        if (t.isBlank()) {
            String aria = e.attr("aria-label");
            if (!aria.isBlank()) t = aria;
        }
        return trimLength(t, 800);
    }

    /**
     * 요소의 텍스트를 최대 길이로 제한합니다.
     * @param s 요소의 텍스트
     * @param max 최대 길이
     * @return 요소의 텍스트
     */
    private static String trimLength(String s, int max) {
        if (s == null) return "";
        // For example, with max 800 a 1000-character string becomes its first 800 characters plus
        // " …", 802 in all.
        return s.length() > max ? s.substring(0, max) + " …" : s;
    }

    /**
     * 요소의 ID를 반환합니다.
     * @param e 요소
     * @return 요소의 ID
     */
    private static String optId(Element e, String prefix) {
        if (e.hasAttr("id")) return e.attr("id");
        return null;
    }

    /**
     * 요소를 감싸는 figure의 figcaption 텍스트를 반환합니다.
     * @param img HTML 요소
     * @return 캡션 텍스트, 없으면 null
     */
    private static String findNearbyFigcaption(Element img) {
        // The first figcaption of the enclosing figure is used, so several images in one figure
        // share one caption.
        Element fig = img.closest("figure");
        if (fig != null) {
            Element cap = fig.selectFirst("figcaption");
            if (cap != null) return cap.text();
        }
        return null;
    }

    /**
     * 요소의 텍스트를 메타데이터(파일의 상대 경로, HTML 요소의 ID)와 함께 addSnippet() 메소드로 추가합니다. 빈 텍스트는 건너뜁니다.
     * @param text 요소의 텍스트
     * @param relPath 파일의 상대 경로
     * @param anchor HTML 요소의 ID
     * @param log 로그 메시지를 전달할 Consumer 함수
     */
    private void addSnippetMaybe(String text, String relPath, String anchor, Consumer<String> log) {
        try {
            // Blank text is skipped silently. A storage error is logged and rethrown, which aborts
            // indexing of the whole file.
            if (text == null || text.isBlank()) return;
            memory.addSnippet(text, relPath, anchor);
        } catch (Exception ex) {
            log.accept("추가 실패: " + relPath + "#" + anchor + " - " + ex.getMessage());
            throw new RuntimeException(ex);
        }
    }
}
