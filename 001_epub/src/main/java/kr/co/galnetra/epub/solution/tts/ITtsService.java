/*
 * Contract for turning text into an MP3 file inside a directory, returning its path.
 */
package kr.co.galnetra.epub.solution.tts;

import java.nio.file.Path;

public interface ITtsService {
    Path synthesizeToMp3(String text, Path outputDir) throws Exception;
}
