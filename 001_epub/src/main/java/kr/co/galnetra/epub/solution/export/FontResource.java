/*
 * Copies a font file packaged inside an OSGi bundle to a temporary file, so that code needing a
 * plain filesystem path can use it. The bundle is looked up by the plugin id given at
 * construction. The entry is then resolved to a local file URL through FileLocator, and its bytes
 * are copied to a temp file that is deleted when the JVM exits.
 */
package kr.co.galnetra.epub.solution.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public final class FontResource {

    private final String pluginId;

    public FontResource(String pluginId) {
        this.pluginId = pluginId;
    }

    /**
     * OSGi 번들 내부의 ttf/otf를 임시 파일로 복사해서 File 경로 반환
     */
    public File extractToTempFile(String bundlePath, String suffix) throws IOException {
        try {
            Bundle bundle = Platform.getBundle(pluginId);
            if (bundle == null) {
                throw new FileNotFoundException("Bundle not found: " + pluginId);
            }

            URL url = bundle.getEntry(bundlePath);
            if (url == null) {
                throw new FileNotFoundException("Font resource not found: " + bundlePath);
            }

            // FileLocator.toFileURL can extract the bundle entry to a local cache, which is why
            // its path can then be opened as an ordinary File.
            URL fileUrl = FileLocator.toFileURL(url);
            File src = new File(fileUrl.getPath());

            if (!src.exists()) {
                throw new FileNotFoundException("Font file missing: " + src.getAbsolutePath());
            }

            File tmp = File.createTempFile("goms_font_", suffix);
            tmp.deleteOnExit();
            Files.copy(src.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);

            return tmp;
        } catch (Exception e) {
            if (e instanceof IOException io) throw io;
            throw new IOException(e);
        }
    }
}
