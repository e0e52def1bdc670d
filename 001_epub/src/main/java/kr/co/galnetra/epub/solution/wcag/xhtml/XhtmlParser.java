/*
 * Opens the workspace file's contents, parses them as UTF-8 with jsoup's XML parser into a
 * Document, and closes the stream afterwards.
 */
package kr.co.galnetra.epub.solution.wcag.xhtml;

import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

public class XhtmlParser {

    public static Document parse(IFile file) throws Exception {
        try (InputStream in = file.getContents()) {
            return Jsoup.parse(
                in,
                "UTF-8",
                "",
                Parser.xmlParser() // XHTML-safe
            );
        }
    }
}
