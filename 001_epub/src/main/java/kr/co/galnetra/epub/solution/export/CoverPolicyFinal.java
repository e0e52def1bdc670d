/*
 * Decides whether the first spine file stays in the PDF page list, and locates the OPF's declared
 * cover image relative to the OPF file's own directory.
 */
package kr.co.galnetra.epub.solution.export;

import java.io.File;
import java.util.List;

public final class CoverPolicyFinal {

    private CoverPolicyFinal() {}

    /**
     * 표지 slide 제외/유지 처리
     */
    public static List<File> apply(
            PdfExportOptions opt,
            File opfFile,
            OpfEpub3Reader.Opf3Info info,
            List<File> spineFiles
    ) {
        if (spineFiles == null || spineFiles.isEmpty()) return spineFiles;

        // With the cover turned off, only the first entry is tested: if its name contains "cover"
        // in any case, a subList view of the rest is returned, e.g. [Cover.xhtml, ch1.xhtml]
        // becomes [ch1.xhtml]; otherwise the list comes back unchanged.
        if (!opt.isIncludeCover()) {
            File first = spineFiles.get(0);
            if (first.getName().toLowerCase().contains("cover")) {
                return spineFiles.subList(1, spineFiles.size());
            }
            return spineFiles;
        }

        // includeCover=true → 그대로 둔다.
        // 표지 1p 생성은 HtmlMergeServiceFinal 에서 수행한다.
        return spineFiles;
    }

    /**
     * opf 기준 cover image 파일을 찾는다. 없으면 null.
     */
    public static File resolveCoverImageFile(File opfFile, OpfEpub3Reader.Opf3Info info) {
        if (info.coverImageHref() == null || info.coverImageHref().isBlank()) return null;

        File baseDir = opfFile.getParentFile();
        // Backslashes become forward slashes so that hrefs written with Windows separators still
        // resolve under the OPF directory; null is returned when that file does not exist.
        String href = info.coverImageHref().replace('\\', '/').trim();
        File f = new File(baseDir, href);

        return f.exists() ? f : null;
    }
}
