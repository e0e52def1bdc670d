/*
 * Plug-in activator that adds no members to AbstractUIPlugin's inherited behaviour.
 */
package kr.co.galnetra.epub.solution.activators;

import org.eclipse.ui.plugin.AbstractUIPlugin;

public class EPubActivator  extends AbstractUIPlugin {
}
