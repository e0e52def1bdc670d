/*
 * Follows each spine idref through the manifest to a workspace file. XHTML files that exist are
 * kept, in spine order.
 */
package kr.co.galnetra.epub.solution.wcag.opf;

import java.util.ArrayList;
import java.util.List;

import kr.co.galnetra.epub.solution.wcag.model.OpfModel;

import org.eclipse.core.resources.IFile;

// spine 순서대로 XHTML 문서 파일을 모은다 (manifest 에 없거나 디스크에 없는 항목은 건너뜀)
public class SpineCollector {

    public static List<IFile> collectSpineXhtml(OpfModel opf, OpfPathResolver r) {
        List<IFile> out = new ArrayList<>();
        for (String idref : opf.spineIdrefs) {
            OpfModel.ManifestItem it = opf.manifestById.get(idref);
            // Only the exact media type application/xhtml+xml passes, so items with a null or
            // other type are skipped. A repeated idref adds the same file twice.
            if (it == null || !"application/xhtml+xml".equals(it.mediaType)) continue;
            IFile f = r.resolve(it.href);
            if (f.exists()) out.add(f);
        }
        return out;
    }
}
