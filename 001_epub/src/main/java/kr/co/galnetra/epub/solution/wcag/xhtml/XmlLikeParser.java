/*
 * Declares an empty class with no fields or methods.
 */
package kr.co.galnetra.epub.solution.wcag.xhtml;

public class XmlLikeParser {}
