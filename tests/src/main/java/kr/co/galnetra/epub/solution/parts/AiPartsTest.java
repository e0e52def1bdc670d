/*
 * Drives three AI parts of the running workbench through their SWT widgets: a chat browser, a
 * line-by-line image generator, and a cookie-based image generator with a save step. Each test
 * opens its part with a command, looks the part up in the model, fills inputs and fires selection
 * events by hand. It then polls with E4Fixture.waitUntil until the asynchronous result appears in
 * the browser log, a table, a label or PNG files on disk. part() finds the rendered MPart,
 * composite() turns it into its root Composite, and find(), button() and messageOf() search below
 * it.
 */
package kr.co.galnetra.epub.solution.parts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kr.co.galnetra.epub.solution.tests.Dialogs;
import kr.co.galnetra.epub.solution.tests.E4Fixture;
import kr.co.galnetra.epub.solution.tests.SampleProject;
import kr.co.galnetra.epub.solution.tests.Widgets;

/** The AI menu's parts against the Ollama, Flux and ImageFX stand-ins (stubs/AiServers.java). */
class AiPartsTest {
    /**
     * Prefix for command ids; each test appends a short name such as openaichat to build the full
     * id for executeCommand.
     */
    private static final String CMD = "kr.co.galnetra.epub.solution.command.";
    @TempDir
    Path tmp;

    @Test
    void chatStreamsAReplyAndGeneratesXhtmlFromTheIndexedChapters() throws Exception {
        Path text = SampleProject.open("aichat").getLocation().toFile().toPath().resolve("OEBPS/Text");
        E4Fixture.executeCommand(CMD + "openaichat", Map.of());
        Browser browser = find(composite(part("kr.co.galnetra.epub.solution.parts.aihtmlviewer_new")), Browser.class, b -> true).get(0);
        // Waits for the page's script to set window.__bridge_ok, so send() and javaConnector calls
        // below are not made before the page can reach Java.
        E4Fixture.waitUntil(() -> Boolean.TRUE.equals(browser.evaluate("return window.__bridge_ok === true;")), 20000);

        // Puts the question in the page's input field and calls its send(), the same path as
        // typing and sending.
        browser.execute("document.getElementById('input').value = '표지 문구를 써 줘'; send();");
        // The reply arrives in the log element over time, so the test polls its innerText until
        // the quoted question appears there.
        E4Fixture.waitUntil(() -> String.valueOf(browser.evaluate("return document.getElementById('log').innerText;"))
                .contains("\"표지 문구를 써 줘\" 에 대한 답"), 20000);

        // 생성은 작업 스레드에서 색인(XhtmlProjectIndexer) 뒤에 돌아 1장의 문단을 프롬프트에 넣고, 끝나면 채팅창에 알린다
        Path out = text.resolve("generated_ai.xhtml");
        // runAction answers at once with the in-progress text, so the finished result has to be
        // awaited in the log below.
        assertEquals("실행 중...", browser.evaluate("return window.javaConnector.runAction(JSON.stringify({id:'gen_ai_xhtml', title:'AI', query:'예제 EPUB'}));"));
        E4Fixture.waitUntil(() -> String.valueOf(browser.evaluate("return document.getElementById('log').innerText;"))
                .contains("AI 생성 XHTML 저장: generated_ai.xhtml"), 30000);
        // The chapter text proves a paragraph from the sample project reached the prompt; the h2
        // check shows the query became the heading.
        assertTrue(Files.readString(out).contains("GomsBook 편집기로 만든 예제 EPUB 입니다."));
        assertTrue(Files.readString(out).contains("<h2>예제 EPUB</h2>"));
    }

    @Test
    void fluxPartDrawsOnePngPerLine() throws Exception {
        E4Fixture.executeCommand(CMD + "openaiimage", Map.of());
        Composite part = composite(part("kr.co.galnetra.epub.solution.parts.image"));
        // Two non-empty lines with a blank one between them; the wait below expects exactly two
        // rows, so the blank line yields none.
        find(part, StyledText.class, t -> true).get(0).setText("바닷가 등대\n\n숲속 오두막\n"); // 한글 행마다 제 그림
        click(button(part, "일괄 변환"));
        // Answers the 완료 dialog with its first button so the batch conversion does not stay
        // blocked on it.
        Dialogs.answer("완료", 0);
        Table table = find(part, Table.class, t -> true).get(0);
        E4Fixture.waitUntil(() -> table.getItemCount() == 2, 10000);
        // Runs pending UI events so the per-row buttons exist before they are searched.
        E4Fixture.processEvents();
        find(part, Button.class, b -> b.getText().startsWith("이미지 생성")).forEach(AiPartsTest::click); // 행마다 이미지 생성

        Path outputs;
        // Path::compareTo picks the name that sorts last among the folders in TtsOutputs.
        try (Stream<Path> runs = Files.list(Path.of(System.getProperty("user.home"), "TtsOutputs"))) {
            outputs = runs.max(Path::compareTo).orElseThrow(); // 이 일괄 변환의 폴더 (다른 파트의 그림은 세지 않는다)
        }
        E4Fixture.waitUntil(() -> pngs(outputs).size() == 2, 30000);
        BufferedImage png = ImageIO.read(pngs(outputs).get(0).toFile());
        // The generated PNG is expected at 1280x720.
        assertEquals(1280, png.getWidth());
        assertEquals(720, png.getHeight());
    }

    @Test
    void imageFxGeneratesTwoImagesAndSavesThemButRefusesAWrongCookie() throws Exception {
        E4Fixture.executeCommand(CMD + "openimagefx", Map.of());
        Composite part = composite(part("kr.co.galnetra.epub.solution.parts.aiimagefx"));
        List<Text> texts = find(part, Text.class, t -> true); // Cookie, Style, Desc
        texts.get(2).setText("등대가 있는 바다");
        // The first spinner sets the image count; the success label later expects exactly this
        // number.
        find(part, Spinner.class, s -> true).get(0).setSelection(2);

        texts.get(0).setText("SID=wrong");
        List<String> error = new ArrayList<>();
        // Registers a handler for the failure shell before clicking: it records the dialog's first
        // non-empty label and presses button 0.
        Dialogs.whenShell(s -> "Generate Failed".equals(s.getText()), s -> { error.add(messageOf(s)); Dialogs.press(s, 0); });
        click(button(part, "Generate"));
        // Both conditions are needed: the error alone can show before the part re-enables Generate
        // at the end of the run.
        E4Fixture.waitUntil(() -> !error.isEmpty() && button(part, "Generate").isEnabled(), 20000);
        assertTrue(error.get(0).startsWith("Authentication failed (401)"), error.get(0));

        // 쿠키가 틀린 채로 만든 ImageFX 는 다시 쓰이므로, 새 파트에서 맞는 쿠키로 만든다
        E4Fixture.get(org.eclipse.e4.ui.workbench.modeling.EPartService.class).hidePart(part("kr.co.galnetra.epub.solution.parts.aiimagefx"), true);
        // Reopening adds a new part to the model; part() returns the last match, which is this new
        // instance.
        E4Fixture.executeCommand(CMD + "openimagefx", Map.of());
        Composite fresh = composite(part("kr.co.galnetra.epub.solution.parts.aiimagefx"));
        List<Text> freshTexts = find(fresh, Text.class, t -> true);
        freshTexts.get(0).setText("__Secure-next-auth.session-token=test");
        freshTexts.get(2).setText("등대가 있는 바다");
        find(fresh, Spinner.class, s -> true).get(0).setSelection(2);
        click(button(fresh, "Generate"));
        E4Fixture.waitUntil(() -> find(fresh, Label.class, l -> l.getText().equals("Generated 2 image(s).")).size() == 1, 20000);

        // The folder chooser that Save All opens is answered with the temp dir, so the two files
        // land where pngs(tmp) looks.
        Dialogs.answerFileChooser(tmp.toString());
        click(button(fresh, "Save All"));
        E4Fixture.waitUntil(() -> pngs(tmp).size() == 2, 10000);
    }

    /**
     * Polls up to 10 s because the part is created and rendered after the command returns; the
     * list is refilled on each poll since a lambda cannot reassign a local.
     */
    private static MPart part(String id) {
        List<MPart> parts = new ArrayList<>();
        E4Fixture.waitUntil(() -> {
            parts.clear();
            parts.addAll(E4Fixture.get(EModelService.class).findElements(E4Fixture.application(), id, MPart.class, null));
            return !parts.isEmpty() && parts.get(parts.size() - 1).getWidget() != null;
        }, 10000);
        return parts.get(parts.size() - 1);
    }

    private static Composite composite(MPart part) {
        return (Composite) part.getWidget();
    }

    private static <T extends Control> List<T> find(Composite parent, Class<T> type, java.util.function.Predicate<T> which) {
        return Widgets.all(parent, type).stream().filter(which).toList();
    }

    /**
     * Takes the first button with exactly this label; throws IndexOutOfBoundsException when none
     * matches.
     */
    private static Button button(Composite parent, String label) {
        return find(parent, Button.class, b -> label.equals(b.getText())).get(0);
    }

    /**
     * Sends Selection to the button's listeners with an empty Event, which runs the same handlers
     * a real click would.
     */
    private static void click(Button button) {
        button.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Takes the first non-empty label of the dialog as its message, for example "Authentication
     * failed (401)…".
     */
    private static String messageOf(Shell dialog) {
        return find(dialog, Label.class, l -> !l.getText().isEmpty()).get(0).getText();
    }

    /**
     * A missing folder or an I/O error gives an empty list, so a waitUntil on the count keeps
     * polling instead of failing.
     */
    private static List<Path> pngs(Path dir) {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(p -> p.toString().endsWith(".png")).toList();
        } catch (Exception e) {
            return List.of();
        }
    }
}
