/*
 * Finds a cover image by trying a fixed list of file names inside an OEBPS directory's Images
 * folder, and turns the file it finds into a relative href for the merged HTML.
 */
package kr.co.galnetra.epub.solution.export;

import java.io.File;

public final class CoverImageResolver {

    private CoverImageResolver() {}

    public static File findCoverImage(File oebpsDir) {
        if (oebpsDir == null || !oebpsDir.exists()) return null;

        File imagesDir = new File(oebpsDir, "Images");
        if (!imagesDir.exists()) return null;

        // Names are checked in this order, so cover_pdf.png wins over cover.png when both exist;
        // only a regular file counts.
        String[] candidates = {
            "cover_pdf.png",
            "cover.png",
            "cover.jpg",
            "cover.jpeg",
            "cover.webp"
        };

        for (String name : candidates) {
            File f = new File(imagesDir, name);
            if (f.exists() && f.isFile()) return f;
        }

        return null;
    }

    public static String toHtmlHref(File oebpsDir, File imageFile) {
        if (oebpsDir == null || imageFile == null) return null;

        File imagesDir = new File(oebpsDir, "Images");
        // A file directly inside Images becomes "Images/name", e.g. "Images/cover.png"; any other
        // file falls back to its bare name.
        if (imageFile.getParentFile().equals(imagesDir)) {
            return "Images/" + imageFile.getName();
        }

        return imageFile.getName();
    }
}
