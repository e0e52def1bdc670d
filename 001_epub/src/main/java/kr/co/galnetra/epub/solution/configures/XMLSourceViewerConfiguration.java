/*
 * Supplies XML syntax colouring to a source viewer.
 */
package kr.co.galnetra.epub.solution.configures;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

public class XMLSourceViewerConfiguration extends SourceViewerConfiguration {
	/**
	 * No partitioner is set here, so the whole text stays in the default content type. The single
	 * damager-repairer re-scans changed regions with a new XMLTagScanner, built on each call.
	 */
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {

		PresentationReconciler reconciler = new PresentationReconciler();

		XMLTagScanner xmlTagScanner = new XMLTagScanner();
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(xmlTagScanner);
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);

		return reconciler;
	}

}
