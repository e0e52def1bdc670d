/*
 * Declares an empty class with no members or behavior.
 */
package kr.co.galnetra.epub.solution.handlers;

public class EPubSplashHandler {

}
