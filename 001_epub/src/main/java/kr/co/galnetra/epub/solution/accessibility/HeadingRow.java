/*
 * One row of a page's outline, either its title or one heading, tied to the file it came from.
 */
package kr.co.galnetra.epub.solution.accessibility;

import java.io.File;

public class HeadingRow {

    public enum RowType {
        TITLE,
        HEADING
    }

    private final File file;
    private final RowType rowType;
    private final String tagName;
    private final String id;
    /**
     * Position of a heading within its page; for TITLE rows it is 0 when a title element exists
     * and -1 when it does not.
     */
    private final int index;
    /**
     * Unlike the identifying fields, the text is mutable, so it can be edited after collection.
     */
    private String text;
    
    /**
     * Stays false until NavXhtmlSync sets it from the nav document's toc links.
     */
    private boolean inToc = false;

    public HeadingRow(File file, RowType rowType, String tagName, int index, String text, String id) {
        this.file = file;
        this.rowType = rowType;
        this.tagName = tagName;
        this.index = index;
        this.text = text;
        this.id = id;
    }

    public File getFile() {
        return file;
    }

    public RowType getRowType() {
        return rowType;
    }

    public String getTagName() {
        return tagName;
    }

    public String getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
    
    public boolean isInToc() {
        return inToc;
    }

    public void setInToc(boolean inToc) {
        this.inToc = inToc;
    }
}
