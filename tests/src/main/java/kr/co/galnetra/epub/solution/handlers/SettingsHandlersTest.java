/*
 * Opens the settings dialogs through their commands and fills them from callbacks registered
 * beforehand. It then checks what ends up in the plug-in's instance preferences and, for the page
 * colour, in the sample project's style sheets. onPublishInfo closes the publishing-info shell in
 * a finally block so the command returns even when a step fails, and type finds each field by the
 * label before it. The quiz test expands and selects the preference tree by firing events, then
 * waits for the page's label before typing.
 */
package kr.co.galnetra.epub.solution.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.osgi.service.prefs.Preferences;

import kr.co.galnetra.epub.solution.preferences.QuizPreference;
import kr.co.galnetra.epub.solution.tests.Dialogs;
import kr.co.galnetra.epub.solution.tests.E4Fixture;
import kr.co.galnetra.epub.solution.tests.SampleProject;
import kr.co.galnetra.epub.solution.tests.Widgets;

/** The 설정 menu: publishing info with the page colour, quiz and quote preferences. */
class SettingsHandlersTest {
    private static final String CMD = "kr.co.galnetra.epub.solution.command.";
    private final Preferences prefs = InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution");

    @Test
    void publishingInfoIsSavedAndThePageColourGoesIntoTheCss(TestInfo test) throws Exception {
        // Folder on disk holding the sample project's style sheets, read back after saving.
        Path styles = SampleProject.open(test.getTestMethod().orElseThrow().getName()).getFolder("OEBPS/Styles").getLocation().toFile().toPath();
        onPublishInfo(shell -> {
            type(shell, "책제목", "곰스북 이야기");
            type(shell, "ISBN", "979-11-0000-000-0");
            // The eight digits are expected back in the preference with hyphens between year,
            // month and day.
            type(shell, "발행일", "20250102");
            type(shell, "배경색 (#RRGGBB)", "#1E90FF");
            Widgets.click(shell, "저장");
        });
        assertEquals("곰스북 이야기", prefs.get("ebook_project_book_title", null));
        assertEquals("979-11-0000-000-0", prefs.get("ebook_project_publish_isbn", null));
        assertEquals("2025-01-02", prefs.get("ebook_project_publish_date", null));
        // Each of the three style sheets must gain a :root rule carrying the chosen colour.
        for (String css : List.of("style1.css", "nav.css", "quiz.css")) {
            assertTrue(Files.readString(styles.resolve(css)).contains(":root { --background-color: #1E90FF; }"), css); // 예제 프로젝트의 세 스타일
        }
    }

    @Test
    void anInvalidPublishingDateIsRefusedAndNothingIsSaved() {
        // A known ISBN is stored first, so an unchanged value shows the refused save wrote
        // nothing.
        prefs.put("ebook_project_publish_isbn", "before");
        List<String> boxes = new ArrayList<>();
        onPublishInfo(shell -> {
            type(shell, "ISBN", "after");
            type(shell, "발행일", "20251340");
            // Records the text of each message box that opens, so the test can check the refusal
            // message.
            Dialogs.answerMessageBox(boxes);
            Widgets.click(shell, "저장");
        });
        assertEquals(List.of("날짜가 유효하지 않습니다."), boxes);
        assertEquals("before", prefs.get("ebook_project_publish_isbn", null));
    }

    @Test
    void quizPreferencesShowUnderGomsBookAndAreSavedByOk() {
        Dialogs.whenOpen(PreferenceDialog.class, d -> true, d -> {
            try {
                Tree tree = Widgets.all(d.getShell(), Tree.class).get(0);
                Event expand = new Event();
                expand.item = tree.getItem(0);
                tree.notifyListeners(SWT.Expand, expand); // GomsBook 을 펼치고 Quiz 를 고른다
                TreeItem quiz = tree.getItem(0).getItem(0);
                tree.setSelection(quiz);
                Event select = new Event();
                select.item = quiz;
                // A Selection event with the item set lets the dialog switch pages as a user's
                // click would.
                tree.notifyListeners(SWT.Selection, select);
                // The page's label appears only once the page is shown, so typing waits for it.
                E4Fixture.waitUntil(() -> Widgets.all(d.getShell(), Label.class).stream().anyMatch(l -> l.getText().startsWith("기본 문항 수")), 5000);
                type(d.getShell(), "기본 문항 수 (1~10):", "5");
                // Pressing OK stores the page's values, which QuizPreference then reads back.
                Dialogs.press(d.getShell(), IDialogConstants.OK_ID);
            } finally {
                d.close();
            }
        });
        E4Fixture.executeCommand(CMD + "openquizpreference", Map.of());
        assertEquals(5, QuizPreference.numQuestions());
    }

    @Test
    void quotePreferencePageShowsItsSwitchAndApplySavesIt() {
        // The switch is flipped from its current value, so the test holds whatever state earlier
        // runs left.
        boolean before = prefs.getBoolean("quote.autoInsert", false);
        Dialogs.whenShell(s -> "환경설정".equals(s.getText()), shell -> {
            try {
                Widgets.click(shell, "명언 자동 삽입");
                // Apply saves the switch without OK; the shell is closed afterwards.
                Widgets.click(shell, "Apply");
            } finally {
                shell.close();
            }
        });
        E4Fixture.executeCommand(CMD + "openquotepreference", Map.of());
        assertEquals(!before, prefs.getBoolean("quote.autoInsert", false));
    }

    private static void onPublishInfo(java.util.function.Consumer<Shell> work) {
        Dialogs.whenShell(s -> "환경설정 > 출판정보".equals(s.getText()), shell -> {
            try {
                work.accept(shell);
            } finally {
                shell.close(); // 실패해도 창을 닫아 명령이 끝나게
            }
        });
        E4Fixture.executeCommand(CMD + "openpublishinfosetting", Map.of());
    }

    private static void type(Shell shell, String label, String value) {
        // Finds the Text field that follows the label and sets its value.
        Widgets.after(shell, label, 1, Text.class).setText(value);
    }
}
