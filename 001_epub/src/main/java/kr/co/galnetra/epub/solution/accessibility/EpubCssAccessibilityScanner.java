/*
 * Runs CssAnalyzer over every XHTML or HTML page directly inside a folder, pairing each page with
 * the stylesheets XhtmlCssLinkFinder returns for it, and gathers all the results into one list.
 */
package kr.co.galnetra.epub.solution.accessibility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EpubCssAccessibilityScanner {

    public static List<CssColorInfo> scanTextFolder(File textFolder) throws IOException {
        List<CssColorInfo> all = new ArrayList<>();

        // A null, missing or non-directory folder yields an empty list rather than an error.
        if (textFolder == null || !textFolder.exists() || !textFolder.isDirectory()) {
            return all;
        }

        // Subfolders are not searched, and listFiles gives no guaranteed order.
        File[] files = textFolder.listFiles();
        if (files == null) return all;

        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }

            String name = file.getName().toLowerCase();

            if (!name.endsWith(".xhtml") && !name.endsWith(".html") && !name.endsWith(".htm")) {
                continue;
            }

            List<File> cssFiles = XhtmlCssLinkFinder.findLinkedCssFiles(file);

            for (File cssFile : cssFiles) {
                // An IOException from any stylesheet ends the whole scan.
                List<CssColorInfo> infos = CssAnalyzer.extractColorInfos(cssFile, file);
                all.addAll(infos);
            }
        }

        return all;
    }
}
