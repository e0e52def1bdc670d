package kr.co.galnetra.epub.solution.tts;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;

public class FakeTtsService implements ITtsService {
	@Override
	public Path synthesizeToMp3(String text, Path outputDir) throws Exception {

		String safe = text;
		if (safe.length() > 20)
			safe = safe.substring(0, 20);
		safe = Normalizer.normalize(safe, Normalizer.Form.NFKC).replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
		if (safe.isBlank())
			safe = "tts";
		Path out = outputDir.resolve(safe + ".mp3");

		try (InputStream in = getClass().getResourceAsStream("/sample.mp3")) {

			if (in == null) {
				throw new IllegalStateException("리소스 sample.mp3가 없습니다.");
			}
			// Files.copy without options throws if the target exists, so two texts with the same
			// safe name fail on the second call.
			Files.copy(in, out);
		}
		return out;
	}
	
}
