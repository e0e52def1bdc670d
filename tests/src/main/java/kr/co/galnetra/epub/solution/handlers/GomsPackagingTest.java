/*
 * Packs a template folder into an encrypted .goms file and unpacks it again through the pack and
 * unpack commands, and checks that a damaged .goms is refused. Setup opens a sample project whose
 * dist folder receives both the .goms output and the unpacked/<name> folders. It also builds a
 * template with a non-ASCII file name and a random binary file. The damaged case builds its input
 * directly with GomsPackagingCrypto rather than through the pack command.
 */
package kr.co.galnetra.epub.solution.handlers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

import kr.co.galnetra.epub.solution.security.GomsPackagingCrypto;
import kr.co.galnetra.epub.solution.tests.Dialogs;
import kr.co.galnetra.epub.solution.tests.E4Fixture;
import kr.co.galnetra.epub.solution.tests.SampleProject;
import kr.co.galnetra.epub.solution.tests.Widgets;

/** 내보내기 > GomsBook 패키징 / 언패키징 (.goms). */
class GomsPackagingTest {
    private static final String CMD = "kr.co.galnetra.epub.solution.command.";
    @TempDir
    Path tmp;
    private Path template;
    private Path dist;

    @BeforeEach
    void folder(TestInfo test) throws Exception {
        IProject project = SampleProject.open(test.getTestMethod().orElseThrow().getName());
        dist = project.getLocation().toFile().toPath().resolve("dist");
        // A fixed seed of 7 makes the 5000 random bytes the same on every run. The binary content
        // and the Korean file name test that the round trip keeps bytes and names exact.
        template = tmp.resolve("template1");
        Files.createDirectories(template.resolve("sub"));
        Files.writeString(template.resolve("표지.xhtml"), "<p>표지 템플릿</p>");
        byte[] bin = new byte[5000];
        new Random(7).nextBytes(bin);
        Files.write(template.resolve("sub/cover.png"), bin);
    }

    @Test
    void packThenUnpackGivesTheSameFilesBack() throws Exception {
        Dialogs.answerFileChooser(template.toString());
        Dialogs.answer("GomsBook 패키징 완료", 0);
        E4Fixture.executeCommand(CMD + "packgoms", Map.of());
        Path goms = dist.resolve("template1.goms");
        byte[] packed = Files.readAllBytes(goms);
        // A raw ZIP starts with the local header signature PK, so a first byte of 'P' means the
        // output was not encrypted.
        assertFalse(new String(packed, "ISO-8859-1").contains("표지 템플릿") || packed[0] == 'P', "not encrypted");

        E4Fixture.activateMainWindow(); // the closed message box leaves no active shell (no window manager)
        Dialogs.answerFileChooser(goms.toString());
        Dialogs.answer("GomsBook 언패키징 완료", 0);
        E4Fixture.executeCommand(CMD + "unpackgoms", Map.of());
        // Unpacking goes to dist/unpacked/ plus the base name of the .goms file.
        Path out = dist.resolve("unpacked/template1");
        assertEquals(List.of("sub", "sub/cover.png", "표지.xhtml"), tree(out));
        for (String f : List.of("sub/cover.png", "표지.xhtml")) {
            assertArrayEquals(Files.readAllBytes(template.resolve(f)), Files.readAllBytes(out.resolve(f)), f);
        }
    }

    @Test
    void aDamagedGomsIsRefused() throws Exception {
        Path zip = tmp.resolve("t.zip"), goms = tmp.resolve("broken.goms");
        GomsPackagingCrypto.zipDirectory(template, zip);
        GomsPackagingCrypto.encryptZipToGoms(zip, goms);
        byte[] data = Files.readAllBytes(goms);
        // Flips the lowest bit of the middle byte (for example index 50 of a 100-byte file), so
        // the data is damaged but keeps its length.
        data[data.length / 2] ^= 1;
        Files.write(goms, data);

        List<String> shown = new ArrayList<>();
        Dialogs.answerFileChooser(goms.toString());
        Dialogs.whenOpen(MessageDialog.class, d -> "GomsBook 언패키징 오류".equals(d.getShell().getText()), d -> {
            shown.addAll(labels(d.getShell()));
            Dialogs.press(d.getShell(), 0);
        });
        E4Fixture.executeCommand(CMD + "unpackgoms", Map.of());
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("언패키징 중 오류가 발생했습니다.") && s.contains("손상")), shown.toString());
        // Files.walk throws on a missing folder, so this requires that unpacked/broken exists but
        // holds nothing.
        assertEquals(List.of(), tree(dist.resolve("unpacked/broken")));
    }

    private static List<String> tree(Path dir) throws Exception {
        // Lists every path below dir, excluding the root, as a relative string, and sorts them so
        // the result does not depend on walk order.
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(p -> !p.equals(dir)).map(p -> dir.relativize(p).toString()).sorted().toList();
        }
    }

    private static List<String> labels(Composite parent) {
        return Widgets.all(parent, Label.class).stream().map(Label::getText).toList();
    }
}
