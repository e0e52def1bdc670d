/*
 * Exercises OPF manifest and spine rewriting, and media-overlay duration metadata, on sample
 * projects. The first test sets up a clash: the stylesheet item's id is renamed to fig_png and the
 * nav itemref gets linear="no". A newly collected fig.png must then take the suffixed id
 * fig_png_2, and the rewritten spine must keep the itemref attribute. The second test records two
 * chapter durations written in different forms and checks that the book total is their sum.
 */
package kr.co.galnetra.epub.solution.opf;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.junit.jupiter.api.Test;

import kr.co.galnetra.epub.solution.tests.SampleProject;
import kr.co.galnetra.epub.solution.utils.OpfNcxUpdater;

/** The OPF rules under the OPF review parts (OpfCollectUtil) and the media-overlay durations of ContentOpfManager. */
class OpfRulesTest {

    @Test
    void addedItemsGetAFreeIdAndTheRewrittenSpineKeepsItemrefAttributes() throws Exception {
        IProject project = SampleProject.open("opfCollectRules");
        File opf = project.getFile("OEBPS/content.opf").getLocation().toFile();
        // Renaming the style item to fig_png takes the id that fig.png would otherwise get, and
        // the linear attribute is what the later spine rewrite must preserve.
        Files.writeString(opf.toPath(), Files.readString(opf.toPath()).replace("id=\"style1\"", "id=\"fig_png\"")
                .replace("<itemref idref=\"nav\"/>", "<itemref idref=\"nav\" linear=\"no\"/>"));
        // A 2x2 image is enough, since only its file name and media type reach the manifest entry
        // asserted below.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", new File(opf.getParentFile(), "Images/fig.png"));
        OpfCollectUtil.applyManifestImageItems(opf, OpfCollectUtil.collectManifestImageFromDirectory(new File(opf.getParentFile(), "Images")));
        assertTrue(Files.readString(opf.toPath()).contains("<item href=\"Images/fig.png\" id=\"fig_png_2\" media-type=\"image/png\"/>"));

        List<SpineRow> rows = OpfCollectUtil.collectFromDirectory(new File(opf.getParentFile(), "Text"));
        SpineManifestMapper.fillIdref(rows, OpfCollectUtil.buildHrefToIdMap(opf), SpineManifestMapper.MissingPolicy.THROW);
        // Sorting with the text-order comparator and then reversing yields chapter1, nav, cover,
        // so the assertion proves the spine is rewritten in the order of the rows passed in.
        rows.sort(kr.co.galnetra.epub.policy.TextOrderPolicy.spineRowComparator());
        Collections.reverse(rows);
        OpfCollectUtil.applySpineItems(opf, rows);
        String text = Files.readString(opf.toPath());
        // (?s) lets .* cross newlines and \s* allows any whitespace between itemrefs; the nav
        // itemref must still carry linear="no".
        assertTrue(text.matches("(?s).*<itemref idref=\"chapter1\"/>\\s*<itemref idref=\"nav\" linear=\"no\"/>\\s*<itemref idref=\"cover\"/>.*"), text);
    }

    @Test
    void chapterDurationsAddUpToTheBookDuration() throws Exception {
        IProject project = SampleProject.open("opfDurations");
        IFile opf = project.getFile("OEBPS/content.opf");
        // The two durations use a clock value with fraction and plain seconds: 1:30.500 plus 45s
        // is 135.5 seconds, which the total must render as 0:02:15.500.
        OpfNcxUpdater.addMetadataToOpf(opf, "chapter1", "0:01:30.500");
        OpfNcxUpdater.addMetadataToOpf(opf, "chapter2", "45s");
        OpfNcxUpdater.setTotalDuration(opf);
        // Refreshes the workspace's view of the file before its text is read back.
        opf.refreshLocal(IResource.DEPTH_ZERO, null);
        String text = SampleProject.read(project, "OEBPS/content.opf");
        // A chapter's meta refines the id formed from the chapter name plus _smil.
        assertTrue(text.contains("<meta property=\"media:duration\" refines=\"#chapter1_smil\">0:01:30.500</meta>"), text);
        assertTrue(text.contains("<meta property=\"media:duration\">0:02:15.500</meta>"), text);
    }
}
