package com.ibm.langware.annotation.uima;

import com.ibm.rcp.textanalyzer.uima.IUIMAComponent;

import org.apache.uima.UIMAException;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.cas.CAS;

/**
 * Builds analysis engines from UIMA components and the CAS objects they process. createCAS takes
 * the engine, so every CAS is requested for one specific engine.
 */
public interface IUIMAEngineBuilder {

	/**
	 * Creates a new analysis engine for the given UIMA component.
	 * 
	 * @param component
	 *            The UIMA component holding the AE definition
	 * @return an AE built with the given UIMA component
	 * @throws UIMAException
	 *             if an error is encountered during the AE parsing
	 */
	AnalysisEngine createAnalysisEngine(IUIMAComponent component)
			throws UIMAException;

	/**
	 * Returns a new CAS object for the given analysis engine
	 * 
	 * @param ae
	 *            the AE to get the new CAS object from
	 * @return a new CAS object for the given AE
	 * @throws UIMAException
	 *             if an error is encountered during the new CAS object creation
	 */
	CAS createCAS(AnalysisEngine ae) throws UIMAException;

}
