/*
 * Exercises the narration features end to end on a fresh copy of the sample project per test. It
 * covers element MP3 conversion and playback in the SMIL part, batch SMIL creation and its
 * playback, the batch and AI voice TTS parts, and the monthly quota refusal. Modal dialogs are
 * answered by handlers queued with Dialogs.whenShell before the click or command that opens them.
 * Background jobs are awaited with E4Fixture.waitUntil, and results are checked on disk, with soxi
 * measuring MP3 lengths. The parts a test opens are hidden again after each test.
 */
package kr.co.galnetra.epub.solution.tts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.core.resources.IProject;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

import kr.co.galnetra.epub.solution.parts.Explorer;
import kr.co.galnetra.epub.solution.tests.Dialogs;
import kr.co.galnetra.epub.solution.tests.E4Fixture;
import kr.co.galnetra.epub.solution.tests.GoogleTtsKey;
import kr.co.galnetra.epub.solution.tests.SampleProject;
import kr.co.galnetra.epub.solution.tests.Widgets;

/** Element narration and SMIL, SMIL for all chapters and its playback, batch TTS, AI voice TTS (Google TTS stand-in). */
class AudioJobsTest {
    private static final String CMD = "kr.co.galnetra.epub.solution.command.";
    private static final String PART = "kr.co.galnetra.epub.solution.parts.";
    /**
     * Set per test to the test method's name, so each test unzips the sample into its own project
     * folder.
     */
    private String name;
    private IProject project;

    @BeforeAll
    static void key() throws Exception {
        // Runs once before any test, because every conversion below reads the key file; install
        // skips the copy when the key already exists.
        GoogleTtsKey.install();
    }

    @BeforeEach
    void open(TestInfo test) throws Exception {
        name = test.getTestMethod().orElseThrow().getName();
        project = SampleProject.open(name);
    }

    @Test
    void chapterElementsAreNarratedPlayedAndJoinedInASmil() throws Exception {
        Explorer.select("OEBPS/Text/chapter1.xhtml");
        E4Fixture.executeCommand(CMD + "opensmil", Map.of());
        Composite part = partWidget("smiltreeviewer");
        Table table = find(part, Table.class, t -> true);
        // The sample's chapter1 has exactly these two narratable elements, one row each.
        assertEquals(2, table.getItemCount()); // h1_1, p1_1

        click(find(table, Button.class, b -> "MP3 변환".equals(b.getText())));
        Path h1 = dir().resolve("OEBPS/Audio/h1_1.mp3");
        // The row's play button appears only once the conversion job has written the MP3, so its
        // presence is the completion signal (30 s limit).
        E4Fixture.waitUntil(() -> find(table, Button.class, b -> "재생".equals(b.getText())) != null, 30000);
        assertTrue(GoogleTtsKey.soxSeconds(h1) > 0.2);
        assertTrue(SampleProject.read(project, "OEBPS/content.opf").contains("href=\"Audio/h1_1.mp3\""));

        boolean[] played = {false};
        // The nested handler is queued only after the player's own play click, and it fires once
        // that play button is enabled again. That is taken as the end of playback, after which the
        // player is closed.
        Dialogs.whenShell(s -> "MP3 재생기".equals(s.getText()), s -> {
            click(find(s, Button.class, b -> "▶ 재생".equals(b.getText())));
            Dialogs.whenShell(d -> d == s && find(s, Button.class, b -> "▶ 재생".equals(b.getText())).isEnabled(), d -> {
                played[0] = true;
                click(find(s, Button.class, b -> "닫기".equals(b.getText())));
            });
        });
        // This click returns only after the modal player has closed, so played[0] is already
        // settled when asserted.
        click(find(table, Button.class, b -> "재생".equals(b.getText())));
        assertTrue(played[0]);

        boolean[] done = {false};
        // Button index 0 is the completion dialog's only answer; done[0] is polled because the
        // batch job finishes asynchronously.
        Dialogs.whenShell(s -> "일괄 변환 완료".equals(s.getText()), s -> { done[0] = true; Dialogs.press(s, 0); });
        click(find(part, Button.class, b -> "일괄 변환".equals(b.getText())));
        E4Fixture.waitUntil(() -> done[0], 30000);
        assertTrue(GoogleTtsKey.soxSeconds(dir().resolve("OEBPS/Audio/p1_1.mp3")) > 1);

        Dialogs.answer("Smil생성 완료", 0); // the explorer's answer to project_explorer/refresh
        click(find(part, Button.class, b -> "Smil생성".equals(b.getText())));
        String smil = Files.readString(dir().resolve("OEBPS/Smil/chapter1.smil"));
        // The element order in the SMIL must follow document order: h1_1 before p1_1.
        assertTrue(smil.indexOf("chapter1.xhtml#h1_1") < smil.indexOf("chapter1.xhtml#p1_1") && smil.contains("../Audio/p1_1.mp3"), smil);
        String opf = SampleProject.read(project, "OEBPS/content.opf");
        assertTrue(opf.contains("media-overlay=\"chapter1_smil\"") && opf.contains("refines=\"#chapter1_smil\"")
                && opf.contains("<meta property=\"media:duration\">") && !opf.contains("scripted"), opf);

        // System.err is captured because failures on the playback thread are only printed, not
        // thrown to the test; it is restored in finally even when an assertion fails.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream oldErr = System.err;
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try {
            click(find(part, Button.class, b -> "Smil재생".equals(b.getText())));
            Shell viewer = Arrays.stream(Display.getCurrent().getShells())
                    .filter(s -> s.getText().equals("Smil 재생: chapter1.smil")).findFirst().orElseThrow();
            // Snapshot of live threads before play, so that every thread started by the click can
            // be awaited below.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            click(find(viewer, Button.class, b -> "▶ 재생".equals(b.getText())));
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t)) E4Fixture.waitUntil(() -> !t.isAlive(), 30000); // the playback thread
            }
            viewer.close();
        } finally {
            System.setErr(oldErr);
        }
        assertFalse(err.toString(StandardCharsets.UTF_8).contains("Exception"), err.toString(StandardCharsets.UTF_8));
    }

    @Test
    void createSmilCoversEveryNarratedChapterAndTheNarrationPlays() throws Exception {
        // The same fixture MP3 is copied for both elements, so each clip has the same length.
        Path audio = Files.createDirectories(dir().resolve("OEBPS/Audio"));
        for (String mp3 : new String[] {"p1_1.mp3", "h1_1.mp3"}) {
            try (var in = getClass().getResourceAsStream("/testdata/narration.mp3")) {
                Files.copy(in, audio.resolve(mp3));
            }
        }
        E4Fixture.executeCommand(CMD + "createsmil", Map.of());
        String smil = Files.readString(dir().resolve("OEBPS/Smil/chapter1.smil"));
        // 0:00:01.045 is the fixture's length; with two identical clips the chapter and book
        // durations below are 2 × 1.045 = 0:00:02.090.
        assertTrue(smil.contains("clipEnd=\"0:00:01.045\"") && smil.indexOf("#h1_1") < smil.indexOf("#p1_1"), smil);
        assertFalse(Files.exists(dir().resolve("OEBPS/Smil/cover.smil"))); // no mp3 for the cover
        String opf = SampleProject.read(project, "OEBPS/content.opf");
        assertTrue(opf.contains("refines=\"#chapter1_smil\">0:00:02.090</meta>"), opf);
        assertTrue(opf.contains("<meta property=\"media:duration\">0:00:02.090</meta>"), opf);
        assertTrue(opf.contains("href=\"Audio/p1_1.mp3\""), opf);

        // Reloads the explorer so the newly written Smil folder shows up before its file is
        // selected.
        Explorer.part().resetProjectName();
        Explorer.select("OEBPS/Smil/chapter1.smil");
        String log = Explorer.playNarration();
        assertTrue(log.contains("▶ 재생: p1_1.mp3") && log.contains("나레이션 종료") && !log.contains("재생 실패"), log);
    }

    @Test
    void batchTtsWritesOneMp3PerLine() throws Exception {
        E4Fixture.executeCommand(CMD + "opentts", Map.of());
        Composite part = partWidget("tts");
        // The blank middle line yields no file: the expected listing has only 001 and 002,
        // numbered by the non-empty lines.
        find(part, StyledText.class, t -> true).setText("첫째 줄입니다\n\n둘째 줄입니다\n");
        boolean[] done = {false};
        Dialogs.whenShell(s -> "완료".equals(s.getText()), s -> { done[0] = true; Dialogs.press(s, 0); });
        click(find(part, Button.class, b -> "일괄 변환".equals(b.getText())));
        E4Fixture.waitUntil(() -> done[0], 30000);
        // Picks the entry with the greatest name in string order under ~/TtsOutputs; orElseThrow
        // fails if that folder is empty.
        Path out = newest(Path.of(System.getProperty("user.home"), "TtsOutputs"));
        try (var files = Files.list(out)) {
            assertEquals("[001_첫째_줄입니다.mp3, 002_둘째_줄입니다.mp3]", files.map(f -> f.getFileName().toString()).sorted().toList().toString());
        }
        assertTrue(GoogleTtsKey.soxSeconds(out.resolve("002_둘째_줄입니다.mp3")) > 0.5);
        assertEquals(2, find(part, Table.class, t -> true).getItemCount());

        // 행의 이미지 생성: Ollama 대역(모델 flux)이 그린 1280×720 PNG 가 images 에
        find(part, Text.class, t -> (t.getStyle() & SWT.MULTI) != 0).setText("lighthouse, ink wash");
        click(find(part, Button.class, b -> b.getText().startsWith("이미지 생성")));
        Path images = out.resolve("images");
        // Waits for the images folder to exist and hold exactly one file, up to 20 s.
        E4Fixture.waitUntil(() -> Files.isDirectory(images) && images.toFile().list().length == 1, 20000);
        assertEquals(720, javax.imageio.ImageIO.read(images.toFile().listFiles()[0]).getHeight());
    }

    @Test
    void aiVoiceTtsSpeaksEachLineWithTheChosenVoice() throws Exception {
        E4Fixture.executeCommand(CMD + "openaitts", Map.of());
        Composite part = partWidget("aigoogletts");
        Combo voices = find(part, Combo.class, c -> true);
        voices.select(voices.indexOf("Leda – 밝고 명랑한 여성"));
        find(part, Text.class, t -> true).setText("밝은 목소리로 읽습니다");
        click(find(part, Button.class, b -> "AI TTS 변환".equals(b.getText())));
        // Looked up after the click, while the label still reads 변환 중; the same widget is then
        // polled until its text starts with 완료.
        Label status = find(part, Label.class, l -> l.getText().startsWith("변환 중"));
        E4Fixture.waitUntil(() -> status.getText().startsWith("완료"), 30000);
        assertTrue(status.getText().startsWith("완료: 성공 1, 실패 0"), status.getText());
        Path out = newest(Path.of(System.getProperty("user.home"), "TtsOutputs"));
        // The output name carries the line number, the voice name and the text with spaces
        // replaced by underscores.
        assertTrue(GoogleTtsKey.soxSeconds(out.resolve("001_Leda_밝은_목소리로_읽습니다.mp3")) > 0.5);
    }

    @Test
    void createSmilWithoutNarrationLeavesTheBookAlone() throws Exception {
        String opf = SampleProject.read(project, "OEBPS/content.opf");
        E4Fixture.executeCommand(CMD + "createsmil", Map.of());
        assertEquals(opf, SampleProject.read(project, "OEBPS/content.opf"));
        // The Smil folder must exist for Files.list, yet hold no file.
        try (var smil = Files.list(dir().resolve("OEBPS/Smil"))) {
            assertEquals(0, smil.count());
        }
    }

    @Test
    void smilPlaybackAsksForTheSmilFirst() throws Exception {
        Explorer.select("OEBPS/Styles/style1.css");
        E4Fixture.executeCommand(CMD + "opensmil", Map.of()); // no xhtml selected: the part opens cover.xhtml
        Composite part = partWidget("smiltreeviewer");
        // An empty persisted xhtmlName shows that the part has no chapter SMIL to play, which the
        // warning below relies on.
        assertEquals("", E4Fixture.get(EPartService.class).findPart(PART + "smiltreeviewer").getPersistedState().get("xhtmlName"));
        boolean[] warned = {false};
        Dialogs.whenShell(s -> "알림".equals(s.getText()), s -> { warned[0] = true; Dialogs.press(s, 0); });
        click(find(part, Button.class, b -> "Smil재생".equals(b.getText())));
        assertTrue(warned[0]);
    }

    @Test
    void aConversionOverTheMonthlyQuotaIsRefused() throws Exception {
        Explorer.select("OEBPS/Text/chapter1.xhtml");
        Explorer.menu("음성보기(Smil)"); // the explorer's way into the same part (EpubPartManager.moveSmilPart)
        Table table = find(partWidget("smiltreeviewer"), Table.class, t -> true);
        // Uses up the whole remaining monthly allowance so that the next conversion is over the
        // limit.
        int left = TtsUsageTracker.getRemainingChars();
        TtsUsageTracker.addCount(left);
        boolean[] warned = {false};
        Dialogs.whenShell(s -> "TTS 제한 초과".equals(s.getText()), s -> { warned[0] = true; Dialogs.press(s, 0); });
        try {
            click(find(table, Button.class, b -> "MP3 변환".equals(b.getText())));
        } finally {
            // Gives the characters back even if the click throws, so the other tests start with
            // the same quota.
            TtsUsageTracker.addCount(-left);
        }
        assertTrue(warned[0]);
        assertFalse(Files.exists(dir().resolve("OEBPS/Audio/h1_1.mp3")));
    }

    @AfterEach
    void closeParts() {
        // Needed first because a part's message box can leave no active window, which hidePart
        // would otherwise have to deal with.
        E4Fixture.activateMainWindow(); // a message box of the part leaves no active window behind
        EPartService parts = E4Fixture.get(EPartService.class);
        for (String id : new String[] {"smiltreeviewer", "tts", "aigoogletts"}) {
            MPart part = parts.findPart(PART + id);
            // Only these three parts are opened by the tests; a part that was never created is
            // skipped.
            if (part != null) parts.hidePart(part, true);
        }
    }

    private Path dir() {
        return project.getLocation().toFile().toPath();
    }

    private static Composite partWidget(String id) {
        EPartService parts = E4Fixture.get(EPartService.class);
        // Throws a NullPointerException if the part id is not in the model.
        Composite widget = (Composite) parts.findPart(PART + id).getWidget();
        // Runs pending UI events so that work queued while the part was being created is done
        // before callers search its widget tree.
        E4Fixture.processEvents();
        return widget;
    }

    private static Path newest(Path dir) throws Exception {
        try (var dirs = Files.list(dir)) {
            return dirs.max(Comparator.comparing(Path::toString)).orElseThrow();
        }
    }

    /**
     * Fires Selection without changing any state, which is enough for push buttons; check boxes
     * need their selection set as in Widgets.click.
     */
    private static void click(Button b) {
        b.notifyListeners(SWT.Selection, new Event());
    }

    private static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> which) {
        // Returns null when nothing matches, so a missing control surfaces as a
        // NullPointerException at its first use.
        return Widgets.first(parent, type, which);
    }
}
