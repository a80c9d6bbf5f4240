/*
 * Stand-in for the host's UIMA component: an analysis engine contributed by a bundle.
 */
package com.ibm.rcp.textanalyzer.uima;

import org.apache.uima.UIMAException;
import org.apache.uima.analysis_engine.AnalysisEngine;

public interface IUIMAComponent {

	/**
	 * Produces a new analysis engine from the component's descriptor.
	 */
	AnalysisEngine createAnalysisEngine() throws UIMAException;
}
