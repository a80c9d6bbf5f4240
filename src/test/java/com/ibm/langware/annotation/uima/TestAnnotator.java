/*
 * Reads its two parameters once in initialize, so new values take effect only after the engine is
 * reconfigured. process checks FailOn before it adds anything, which means a failing text leaves
 * no annotations. It then adds tokens. Only when Pattern is set does it build, for each match, a
 * person name with a plain string, a nested structure, a string array and an array of structures,
 * linking each name to the one before it.
 */
package com.ibm.langware.annotation.uima;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_component.CasAnnotator_ImplBase;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.ArrayFS;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.StringArrayFS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * Annotates each word as a test.Token and, when the parameter Pattern is set, each of its matches
 * (two words) as a test.person_name with every kind of feature, each the partner of the one before
 * it and that one its partner. Throws when the text holds the
 * parameter FailOn, when not empty.
 */
public class TestAnnotator extends CasAnnotator_ImplBase {

	private static final Pattern WORD = Pattern.compile("\\w+");

	/**
	 * Null when the parameter is absent, in which case process adds only tokens.
	 */
	private Pattern pattern;
	private String failOn;

	public void initialize(UimaContext context) throws ResourceInitializationException {
		super.initialize(context);
		String regex = (String) context.getConfigParameterValue("Pattern");
		// The regex needs at least two groups, because process reads groups 1 and 2 of every
		// match.
		pattern = regex == null ? null : Pattern.compile(regex);
		failOn = (String) context.getConfigParameterValue("FailOn");
	}

	public void process(CAS cas) throws AnalysisEngineProcessException {
		String text = cas.getDocumentText();
		// The cause's message is the FailOn text itself, and the test covers the whole CAS text,
		// so with chunked input only the chunk that holds it fails.
		if (failOn != null && failOn.length() > 0 && text.contains(failOn)) throw new AnalysisEngineProcessException(new IllegalStateException(failOn));
		Type token = cas.getTypeSystem().getType("test.Token");
		for (Matcher m = WORD.matcher(text); m.find();) {
			cas.addFsToIndexes(cas.createAnnotation(token, m.start(), m.end()));
		}
		if (pattern == null) return;
		Type person = cas.getTypeSystem().getType("test.person_name");
		Type address = cas.getTypeSystem().getType("test.Address");
		Type item = cas.getTypeSystem().getType("test.Item");
		// Reset on each process call, so partners are never linked across documents.
		AnnotationFS previous = null;
		for (Matcher m = pattern.matcher(text); m.find();) {
			AnnotationFS a = cas.createAnnotation(person, m.start(), m.end());
			a.setStringValue(person.getFeatureByBaseName("title"), m.group(1));
			// The address is never added to the indexes and is reachable only through the address
			// feature.
			FeatureStructure home = cas.createFS(address);
			home.setStringValue(address.getFeatureByBaseName("city"), m.group(2));
			a.setFeatureValue(person.getFeatureByBaseName("address"), home);
			// Both arrays have length two and entry i holds group i+1: for "Bob Ray" the tags are
			// [Bob, Ray] and the items are named Bob, then Ray.
			StringArrayFS tags = cas.createStringArrayFS(2);
			ArrayFS items = cas.createArrayFS(2);
			for (int i = 0; i < 2; i++) {
				tags.set(i, m.group(i + 1));
				FeatureStructure it = cas.createFS(item);
				it.setStringValue(item.getFeatureByBaseName("name"), m.group(i + 1));
				items.set(i, it);
			}
			a.setFeatureValue(person.getFeatureByBaseName("tags"), tags);
			a.setFeatureValue(person.getFeatureByBaseName("items"), items);
			// The link goes both ways and forms a cycle: with Ann Lee then Bob Ray, each one's
			// partner is the other.
			if (previous != null) {
				a.setFeatureValue(person.getFeatureByBaseName("partner"), previous);
				previous.setFeatureValue(person.getFeatureByBaseName("partner"), a);
			}
			previous = a;
			cas.addFsToIndexes(a);
		}
	}
}
