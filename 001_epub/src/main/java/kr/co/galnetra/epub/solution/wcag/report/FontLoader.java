/*
 * Opens a file packaged inside an OSGi bundle as a stream, finding the bundle by its symbolic id
 * and resolving the path from the bundle root without path-variable substitution.
 */
package kr.co.galnetra.epub.solution.wcag.report;

import java.io.InputStream;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class FontLoader {

    public static InputStream openFont(String pluginId, String pathInPlugin) throws Exception {
        Bundle b = Platform.getBundle(pluginId);
        // pathInPlugin 예: "fonts/NanumBarunGothic.ttf"
        return FileLocator.openStream(b, new Path(pathInPlugin), false);
    }
}
