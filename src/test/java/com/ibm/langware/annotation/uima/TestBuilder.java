package com.ibm.langware.annotation.uima;

import com.ibm.rcp.textanalyzer.uima.IUIMAComponent;

import org.apache.uima.UIMAException;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.cas.CAS;

/**
 * Builds the people engine: the component's engine, reconfigured to annotate person names and
 * never to fail.
 */
public class TestBuilder implements IUIMAEngineBuilder {

	public AnalysisEngine createAnalysisEngine(IUIMAComponent component) throws UIMAException {
		AnalysisEngine ae = component.createAnalysisEngine();
		ae.setConfigParameterValue("Pattern", "\\b([A-Z]\\w+) ([A-Z]\\w+)\\b");
		ae.setConfigParameterValue("FailOn", "");
		ae.reconfigure();
		return ae;
	}

	public CAS createCAS(AnalysisEngine ae) throws UIMAException {
		return ae.newCAS();
	}
}
