/*
 * An empty public class that declares no fields or methods.
 */
package kr.co.galnetra.epub.solution.wcag.check;

public class WcagChecker {
}
