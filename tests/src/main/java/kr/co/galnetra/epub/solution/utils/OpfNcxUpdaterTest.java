/*
 * Tests how OpfNcxUpdater edits a sample project's content.opf. Adding an href that is already
 * listed leaves one manifest item and one itemref. A new href under a taken id gets the id with
 * "_2" appended. Removing by href drops that entry again. A second test checks how CommonUtil
 * takes the chapter id from an element's mp3 file name.
 */
package kr.co.galnetra.epub.solution.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

import kr.co.galnetra.epub.solution.tests.SampleProject;

/** The OPF rules the explorer and the file commands rest on. */
class OpfNcxUpdaterTest {

    @Test
    void sameHrefIsKeptOnceAndAClashingIdGetsASuffix() throws Exception {
        IProject project = SampleProject.open("opfRules");
        IFile opf = project.getFile("OEBPS/content.opf");
        OpfNcxUpdater.addFileToOpf(opf, "chapter1", "Text/chapter1.xhtml", "application/xhtml+xml", true, false, false);
        String once = SampleProject.read(project, "OEBPS/content.opf");
        // Counts occurrences as the number of split pieces minus one, so exactly one matching item
        // and one itemref must remain after adding the same href again.
        assertEquals(1, once.split("href=\"Text/chapter1.xhtml\"").length - 1);
        assertEquals(1, once.split("idref=\"chapter1\"").length - 1);

        // All three flags are set here, and the assertions below expect properties="scripted" on
        // the item and linear="no" on its itemref.
        OpfNcxUpdater.addFileToOpf(opf, "chapter1", "Text/appendix.xhtml", "application/xhtml+xml", true, true, true);
        String opfText = SampleProject.read(project, "OEBPS/content.opf");
        assertTrue(opfText.matches("(?s).*<item [^>]*href=\"Text/appendix.xhtml\" id=\"chapter1_2\"[^>]*properties=\"scripted\"/>.*"), opfText);
        assertTrue(opfText.contains("<itemref idref=\"chapter1_2\" linear=\"no\"/>"), opfText);

        // The id given does not name the entry added above, so its disappearance has to come from
        // matching the href.
        OpfNcxUpdater.removeFileFromOpf(opf, "unused", "Text/appendix.xhtml");
        assertFalse(SampleProject.read(project, "OEBPS/content.opf").contains("chapter1_2"));
    }

    @Test
    void chapterOfAnElementMp3() {
        // Only the trailing element tag and number are stripped: "my_book_h1_1.MP3" keeps the
        // underscore inside "my_book", and the upper-case extension is accepted too.
        assertEquals("chapter1", CommonUtil.extractChapterIdFromMp3Name("chapter1_p_12.mp3"));
        assertEquals("my_book", CommonUtil.extractChapterIdFromMp3Name("my_book_h1_1.MP3"));
    }
}
