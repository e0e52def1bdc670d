/*
 * Bundles the project, its OPF file, the parsed OPF model and the path resolver into one object
 * that every rule receives. It also caches parsed XHTML documents, so a file read by several
 * rules, or by both passes of a run, is parsed once. The constructor sets the public fields once,
 * and the cache fills lazily.
 */
package kr.co.galnetra.epub.solution.wcag.engine;

import java.util.HashMap;
import java.util.Map;

import kr.co.galnetra.epub.solution.wcag.model.OpfModel;
import kr.co.galnetra.epub.solution.wcag.opf.OpfPathResolver;
import kr.co.galnetra.epub.solution.wcag.xhtml.XhtmlParser;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.jsoup.nodes.Document;

public class WcagContext {
    public final IProject project;
    public final IFile opfFile;
    public final OpfModel opf;
    public final OpfPathResolver resolver;

    private final Map<IFile, Document> xhtmlCache = new HashMap<>();

    public WcagContext(IProject project, IFile opfFile, OpfModel opf, OpfPathResolver resolver) {
        this.project = project;
        this.opfFile = opfFile;
        this.opf = opf;
        this.resolver = resolver;
    }

    /**
     * Returns the cached Document for this file, or parses and stores it; if parsing throws, the
     * exception propagates and nothing is cached for that file.
     */
    public Document getOrParseXhtml(IFile xhtml) throws Exception {
        Document d = xhtmlCache.get(xhtml);
        if (d != null) return d;
        d = XhtmlParser.parse(xhtml);
        xhtmlCache.put(xhtml, d);
        return d;
    }
}
