/*
 * Declares a single reload() contract for parts that can refresh themselves.
 */
package kr.co.galnetra.epub.solution.interfaces;

public interface IReloadablePart {
	 void reload();
}
