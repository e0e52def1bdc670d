/*
 * String constants naming event topics for HTML, XHTML and OPF updates and for preview and menu
 * refreshes, shared so senders and listeners use identical strings.
 */
package kr.co.galnetra.epub.solution.events;

public class EpubEvents {


	public static final String EPUB_HTML_UPDATED = "epub/html/updated";
	public static final String PREVIEW_REFRESH="gomsbook/preview/refresh";
	public static final String MENU_REFRESH="gomsbook/menu/refresh";
	public static final String EPUB_OPF_UPDATED = "gomsbook/opf/updated";
	public static final String EPUB_XHTML_UPDATED = "gomsbook/event/xhtmlUpdated";
}
