/*
 * Builds a portrait, A4-proportioned PNG cover for PDF export from a book's cover image.
 * createPdfCoverFromCoverImage finds the source through CoverImageResolver under the given OEBPS
 * directory, fixes the width at 1410 and gets the height from calcA4Height, then passes both to
 * generateA4Cover. generateA4Cover scales the image to fill the whole canvas, centers it and
 * writes the result as PNG. Each call works only on its arguments and the files they name; no
 * state is kept between calls.
 */
package kr.co.galnetra.epub.solution.export;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class PdfCoverService {
    private PdfCoverService() {}
 
    // A4 세로/가로 비율
    private static final double A4_RATIO = 1.4142;
 
    // "적당히 뽑는 너비"
    private static final int DEFAULT_WIDTH = 1410;
 
    /**
     * cover 이미지를 A4 비율로 변환해서 임시 PDF 표지 이미지를 생성한다.
     * 생성 위치: <oebpsDir>/Images/cover_pdf.png
     */
    public static File createPdfCoverFromCoverImage(File oebpsDir) throws Exception {
        // A null result means no cover file was found, and it is reported as IllegalStateException
        // rather than IOException.
        File src = CoverImageResolver.findCoverImage(oebpsDir);
        if (src == null) {
            throw new IllegalStateException("cover 이미지가 없습니다. (cover.png / cover.jpg / cover.jpeg / cover.webp)");
        }
 
        // The Images folder need not exist yet, because generateA4Cover creates missing parent
        // folders before writing; an existing cover_pdf.png there is replaced.
        File imagesDir = new File(oebpsDir, "Images");
    

        // 생성 파일 (항상 png)
        File out = new File(imagesDir, "cover_pdf.png");
 
        int targetWidth = DEFAULT_WIDTH;
        // With width 1410 the height is round(1410 × 1.4142) = round(1994.02) = 1994.
        int targetHeight = calcA4Height(targetWidth);
 
        generateA4Cover(src, out, targetWidth, targetHeight);
        return out;
    }
 
    public static int calcA4Height(int width) {
        // Rounds to the nearest int; for example, width 1000 gives 1414.2, which becomes 1414.
        return (int) Math.round(width * A4_RATIO);
    }
 
    /**
     * 이미지 리사이즈 + 중앙 커버( cover-fit ) + 흰 배경 채움.
     */
    public static void generateA4Cover(File srcImage, File outImage, int targetWidth, int targetHeight) throws IOException {
        BufferedImage src = ImageIO.read(srcImage);
        if (src == null) {
            throw new IOException("이미지를 읽을 수 없습니다: " + srcImage.getAbsolutePath());
        }
 
        BufferedImage canvas = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas.createGraphics();
 
        try {
            // A new TYPE_INT_RGB image starts black, so this white fill shows through wherever the
            // source is transparent or rounding leaves a pixel uncovered.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, targetWidth, targetHeight);
 
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
 
            double sw = src.getWidth();
            double sh = src.getHeight();
 
            double scaleX = targetWidth / sw;
            double scaleY = targetHeight / sh;
            // The larger scale makes both sides reach or pass the canvas. For example, a 1000×1000
            // source on a 1410×1994 canvas gives scaleX 1.41 and scaleY 1.994, so it is drawn
            // 1994×1994 at x = -292, and 292 px are cut from each side.
            double scale = Math.max(scaleX, scaleY); // cover-fit
 
            int drawW = (int) Math.round(sw * scale);
            int drawH = (int) Math.round(sh * scale);
 
            // Overflow gives negative offsets that split the cut evenly, and integer division
            // drops an odd leftover pixel.
            int x = (targetWidth - drawW) / 2;
            int y = (targetHeight - drawH) / 2;
 
            g.drawImage(src, x, y, drawW, drawH, null);
        } finally {
            g.dispose();
        }
 
        if (outImage.getParentFile() != null) {
            outImage.getParentFile().mkdirs();
        }
 
        // The output is always PNG, whatever extension outImage has.
        ImageIO.write(canvas, "png", outImage);
    }
}
