/*
 * Scans the document text with one regular expression and indexes an annotation for each match,
 * filling user and domain from the two capture groups.
 */
package com.ibm.langware.annotation.uima.example;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.uima.analysis_component.CasAnnotator_ImplBase;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;

/**
 * Annotates each e-mail address as an example.email_address with its user and domain.
 */
public class EmailAnnotator extends CasAnnotator_ImplBase {

	private static final Pattern EMAIL = Pattern.compile("([\\w.+-]+)@([\\w-]+(?:\\.[\\w-]+)+)");

	public void process(CAS cas) {
		Type type = cas.getTypeSystem().getType("example.email_address");
		for (Matcher m = EMAIL.matcher(cas.getDocumentText()); m.find();) {
			AnnotationFS email = cas.createAnnotation(type, m.start(), m.end());
			email.setStringValue(type.getFeatureByBaseName("user"), m.group(1));
			email.setStringValue(type.getFeatureByBaseName("domain"), m.group(2));
			cas.addFsToIndexes(email);
		}
	}
}
