/*
 * Key names for the persisted-state entries that hold a part's file path and mode.
 */
package kr.co.galnetra.epub.solution.wcag.ui;

public final class PartStateKeys
{
    private PartStateKeys() {}

    public static final String FILE_PATH = "filePath";
    public static final String MODE = "mode";

}
