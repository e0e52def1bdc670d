/*
 * Immutable description of one title or heading problem in a page, typed by IssueType, with a
 * message plus the tag, text and position it concerns.
 */
package kr.co.galnetra.epub.solution.accessibility;

import java.io.File;

public class HeadingIssue {

    /**
     * Kinds of problem that can be reported: missing or empty title, missing or empty heading, a
     * jump in heading level, and zero or too many h1 elements.
     */
    public enum IssueType {
        TITLE_MISSING,
        TITLE_EMPTY,
        HEADING_MISSING,
        HEADING_EMPTY,
        HEADING_LEVEL_JUMP,
        H1_COUNT_ZERO,
        H1_COUNT_OVER
    }

    private final File file;
    private final IssueType type;
    private final String message;

    private final String tagName;
    private final String text;
    private final int index;

    public HeadingIssue(File file, IssueType type, String message, String tagName, String text, int index) {
        this.file = file;
        this.type = type;
        this.message = message;
        this.tagName = tagName;
        this.text = text;
        this.index = index;
    }

    public File getFile() {
        return file;
    }

    public IssueType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getTagName() {
        return tagName;
    }

    public String getText() {
        return text;
    }

    public int getIndex() {
        return index;
    }
}
