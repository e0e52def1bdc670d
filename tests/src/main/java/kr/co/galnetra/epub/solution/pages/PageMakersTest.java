/*
 * Drives the page-maker commands through their dialogs and checks the XHTML files, OPF entries and
 * preferences they leave behind. Each test opens a sample project named after the test method and
 * sets the author preference. onPage registers a handler for the window with the given title, runs
 * the command, and closes the window in a finally block so that the command can return. Dialog
 * answers are queued with Dialogs before the click that raises them, and message-box texts are
 * gathered into boxes for the assertions.
 */
package kr.co.galnetra.epub.solution.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

import kr.co.galnetra.epub.solution.preferences.ColorPreference;
import kr.co.galnetra.epub.solution.tests.Dialogs;
import kr.co.galnetra.epub.solution.tests.E4Fixture;
import kr.co.galnetra.epub.solution.tests.SampleProject;
import kr.co.galnetra.epub.solution.tests.Widgets;

/** The page makers (페이지 menu): designed chapter with the quote lookup, cover, author and colophon pages. */
class PageMakersTest {
    /**
     * Prefix of the command ids; onPage appends the command name mapped from each window title.
     */
    private static final String CMD = "kr.co.galnetra.epub.solution.command.";
    @TempDir
    Path tmp;
    private IProject project;
    /**
     * Texts of the message boxes answered during a test, in the order they appeared; JUnit's
     * default per-method instance gives each test an empty list.
     */
    private final List<String> boxes = new ArrayList<>();

    @BeforeEach
    void openProject(TestInfo test) throws Exception {
        // The project name comes from the running test method's name.
        project = SampleProject.open(test.getTestMethod().orElseThrow().getName());
        // The author and colophon pages read this value, as their assertions on 곰작가 show.
        InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution").put("ebook_project_author", "곰작가"); // 환경설정의 저자
    }

    @Test
    void chapterPageTakesTheLookedUpQuoteTheChosenColourAndTheImage() throws Exception {
        Path png = png();
        Path chapter3 = project.getFile("OEBPS/Text/chapter3.xhtml").getLocation().toFile().toPath();
        // chapter3 exists while chapter2 does not, and the new page is expected as chapter4.xhtml,
        // leaving chapter3's text untouched.
        Files.writeString(chapter3, "<p>셋째 장</p>"); // 2장이 빠진 번호: 새 장은 있는 장을 덮지 않는다
        // A one-element array lets the dialog lambda hand the chosen quote back to the test.
        String[] quote = new String[1];
        onPage("XHTML생성", shell -> {
            Widgets.select(shell, 2); // 템플릿 3 - 상단 이미지 + 명언 박스
            type(shell, "제목", "둘째 & 장");
            type(shell, "내용", "첫 문단\n둘째 문단");
            type(shell, "이미지경로", png.toString());
            type(shell, "이미지설명", "작은 그림");
            // The quote dialog's handler is registered before the button that opens it is fired
            // below.
            Dialogs.whenShell(s -> "명언관리".equals(s.getText()), q -> {
                try {
                    Tree categories = Widgets.all(q, Tree.class).get(0);
                    // Selects the tree row whose text is learning; indexOf gives -1 if that
                    // category is absent.
                    Widgets.select(q, Arrays.stream(categories.getItems()).map(TreeItem::getText).toList().indexOf("learning"));
                    Widgets.fields(q).get(0).setText("힘"); // 검색은 고른 분류 안에서
                    // The first result row's quote appears in the second field, which is captured
                    // for the assertions.
                    Widgets.selectRow(q, 0);
                    quote[0] = Widgets.fields(q).get(1).getText();
                } finally {
                    Widgets.click(q, "확인"); // 실패해도 창을 닫아 명령이 끝나게
                }
            });
            // The button two widgets after the 명언 label opens the quote dialog; its Selection
            // listeners are fired directly.
            Widgets.after(shell, "명언", 2, Button.class).notifyListeners(SWT.Selection, new Event());
            Widgets.click(shell, "배경색");
            Dialogs.whenShell(s -> "컬러 선택".equals(s.getText()), c -> Widgets.click(c, "확인")); // H0 S1 V1 = 빨강
            Widgets.click(shell, "색상 선택");
            // The confirmation after saving is answered with OK ahead of the click that shows it.
            Dialogs.answer("저장 완료", IDialogConstants.OK_ID);
            Widgets.click(shell, "저장");
        });
        assertEquals("<p>셋째 장</p>", Files.readString(chapter3));
        String xhtml = SampleProject.read(project, "OEBPS/Text/chapter4.xhtml");
        // The title's ampersand must come out escaped, and each line of the body becomes its own
        // paragraph.
        assertTrue(xhtml.contains("<h1>둘째 &amp; 장</h1>") && xhtml.contains("<p>첫 문단</p><p>둘째 문단</p>"), xhtml);
        assertEquals("아는 것이 힘이다.", quote[0]);
        assertTrue(xhtml.contains("<p>“" + quote[0] + "”</p>"), xhtml);
        // The chosen red is written as a hex background colour, and the image is embedded as a
        // base64 data URI.
        assertTrue(xhtml.contains("background-color: #ff0000;") && xhtml.contains("src=\"data:image/png;base64,"), xhtml);
        assertTrue(SampleProject.read(project, "OEBPS/content.opf").contains("href=\"Text/chapter4.xhtml\""));
        // The pick is also recorded first among the recent colours; its first component, the hue,
        // is 0 for red.
        assertEquals(0f, ColorPreference.getRecentColors().get(0)[0]);
    }

    @Test
    void coverPageIsWrittenAsCoverXhtml() throws Exception {
        // With the existing cover removed, the only message box expected is the success notice.
        Files.delete(project.getFile("OEBPS/Text/cover.xhtml").getLocation().toFile().toPath());
        Path png = png();
        onPage("CoverXHTML생성", shell -> {
            Widgets.select(shell, 1); // cover_template2: 상단 이미지
            type(shell, "제목", "나의 책");
            type(shell, "부제", "첫 이야기");
            type(shell, "이미지경로", png.toString());
            Dialogs.answerMessageBox(boxes);
            Widgets.click(shell, "저장");
        });
        String xhtml = SampleProject.read(project, "OEBPS/Text/cover.xhtml");
        assertTrue(xhtml.contains("<h1 class=\"title\">나의 책</h1>") && xhtml.contains("첫 이야기"), xhtml);
        // The author line comes from the preference set before each test, and the image alt text
        // is 표지.
        assertTrue(xhtml.contains("<p class=\"author\">곰작가</p>") && xhtml.contains("alt=\"표지\""), xhtml);
        assertEquals(List.of("표지 생성하였습니다."), boxes);
    }

    @Test
    void authorPageAsksBeforeASecondOneAndAddsItToTheOpf() throws Exception {
        // On the second pass author.xhtml already exists, and answering NO to the overwrite
        // question must produce author2.xhtml instead.
        for (String name : List.of("author.xhtml", "author2.xhtml")) {
            onPage("작가소개생성", shell -> {
                Widgets.select(shell, 0);
                type(shell, "작가소개", "소설가\n서울 출생");
                if (name.equals("author.xhtml")) Dialogs.answerMessageBox(boxes);
                else Dialogs.answerMessageBox(boxes, SWT.NO, () -> Dialogs.answerMessageBox(boxes)); // 덮어쓰지 않고 새 번호로
                Widgets.click(shell, "저장");
            });
            String xhtml = SampleProject.read(project, "OEBPS/Text/" + name);
            assertTrue(xhtml.contains("<h1 class=\"name\">곰작가</h1>") && xhtml.contains("소설가<br/>서울 출생"), xhtml);
            assertTrue(SampleProject.read(project, "OEBPS/content.opf").contains("href=\"Text/" + name + "\""));
        }
        // boxes first holds the first pass's success notice, then the second pass's already-exists
        // question.
        assertEquals("author.xhtml 파일이 생성되었습니다.\nProject Explorer Reload후 확인 부탁드립니다.", boxes.get(0));
        assertTrue(boxes.get(1).startsWith("author.xhtml이 이미 존재합니다."), boxes.toString());
    }

    @Test
    void colophonPageUsesThePublishingInfo() throws Exception {
        // The book title preference supplies the colophon's heading.
        InstanceScope.INSTANCE.getNode("kr.co.galnetra.epub.solution").put("ebook_project_book_title", "곰스북 이야기");
        onPage("출판정보생성", shell -> {
            Widgets.select(shell, 0);
            type(shell, "ISBN", "979-11-0000-000-0");
            Dialogs.answerMessageBox(boxes);
            Widgets.click(shell, "저장");
        });
        String xhtml = SampleProject.read(project, "OEBPS/Text/publisher.xhtml");
        assertTrue(xhtml.contains("<h1>곰스북 이야기</h1>") && xhtml.contains("<dd>곰스북</dd>") && xhtml.contains("<dd>979-11-0000-000-0</dd>"), xhtml);
        assertTrue(xhtml.contains("<dd>곰작가</dd>") && !xhtml.contains("${"), xhtml); // 작가명은 환경설정의 저자, 채우지 않는 자리는 없다
        assertTrue(SampleProject.read(project, "OEBPS/content.opf").contains("href=\"Text/publisher.xhtml\""));
    }

    @Test
    void pageFormsCanBeReadUnderTheDarkTheme() {
        // The 제목 label's foreground and background are read inside the handler, while the dialog's
        // widgets still exist.
        RGB[] colours = new RGB[2];
        onPage("XHTML생성", shell -> {
            Label title = Widgets.first(shell, Label.class, l -> "제목".equals(l.getText()));
            colours[0] = title.getForeground().getRGB();
            colours[1] = title.getBackground().getRGB();
        });
        assertNotEquals(colours[1], colours[0]); // e4_dark 의 풀리지 않는 색 참조는 검은 바탕에 검은 글이었다
    }

    /** Runs the page maker whose window is titled {@code title}, works it with {@code work}, then closes it. */
    private static void onPage(String title, Consumer<Shell> work) {
        // Maps each window title to its command name; an unlisted title yields null, which is
        // appended as the text null.
        String command = Map.of("XHTML생성", "createxhtml", "CoverXHTML생성", "createcoverxhtml", "작가소개생성", "createauthorxhtml",
                "출판정보생성", "createpublisherxhtml").get(title);
        // The handler must be registered before the command runs, because the command opens the
        // window and ends only after it closes.
        Dialogs.whenShell(s -> title.equals(s.getText()), shell -> {
            try {
                work.accept(shell);
            } finally {
                shell.close(); // 실패해도 창을 닫아 명령이 끝나게
            }
        });
        E4Fixture.executeCommand(CMD + command, Map.of());
    }

    private static void type(Shell shell, String label, String value) {
        // Sets the text of the Text control found after the labelled widget.
        Widgets.after(shell, label, 1, Text.class).setText(value);
    }

    private Path png() throws Exception {
        // Writes a 4x4 RGB PNG into the test's temporary folder for the image path fields.
        Path png = tmp.resolve("figure.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        return png;
    }
}
