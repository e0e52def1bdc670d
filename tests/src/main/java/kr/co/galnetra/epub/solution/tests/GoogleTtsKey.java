package kr.co.galnetra.epub.solution.tests;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

/** The Google TTS stand-in's service-account key, put where the program reads it (getProjectTtsKeyPath). */
public final class GoogleTtsKey {
    private GoogleTtsKey() {}

    public static void install() throws Exception {
        Path key = Path.of(EpubBuildUtil.getProjectTtsKeyPath());
        if (Files.exists(key)) return;
        URI synthesize = URI.create(System.getProperty("gomsbook.tts.url"));
        try (InputStream in = synthesize.resolve("/key").toURL().openStream()) {
            Files.copy(in, Files.createDirectories(key.getParent()).resolve(key.getFileName()));
        }
    }

    /** Length of an mp3 in seconds, as sox measures it. */
    public static double soxSeconds(Path mp3) throws Exception {
        Process p = new ProcessBuilder("soxi", "-D", mp3.toString()).start();
        return Double.parseDouble(new String(p.getInputStream().readAllBytes()).trim());
    }
}
