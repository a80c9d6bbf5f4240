/*
 * Runs as an Equinox application that reads the file named by the first argument as UTF-8. Each
 * further argument becomes a content type whose id and display name are both that argument. The
 * text and those types go to a new UimaAnnotatorsAdapter, and one line is printed per annotation
 * it returns. It exits with 1 after a usage line when there are no arguments.
 */
package com.ibm.langware.annotation.uima.example;

import com.ibm.langware.annotation.uima.UimaAnnotatorsAdapter;
import com.ibm.rcp.annotation.DocumentContentAnnotation;
import com.ibm.rcp.content.ContentType;
import com.ibm.rcp.content.DocumentContent;
import com.ibm.rcp.content.IContentType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeMap;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Does the host's part: annotates a text file for the content type ids given (none: all types) and
 * prints each annotation as its offset, content type id and properties.
 */
public class AnnotateApplication implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		if (args.length == 0) {
			System.err.println("Arguments: <text file> [content type id ...]");
			return Integer.valueOf(1);
		}
		String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		// Stays null when only the file is given, and null is what the adapter takes as a request
		// for every type.
		IContentType[] types = null;
		if (args.length > 1) {
			types = new IContentType[args.length - 1];
			for (int i = 1; i < args.length; i++) types[i - 1] = new ContentType(args[i], args[i]);
		}
		for (DocumentContentAnnotation a : new UimaAnnotatorsAdapter().annotate(types, text)) {
			DocumentContent content = a.getContent();
			// Copying the properties into a TreeMap prints them sorted by key, so the line does
			// not follow the hash order of Properties.
			System.out.println(a.getOffset() + " " + content.getContentType().getId() + " " + new TreeMap<Object, Object>(content.getProperties()));
		}
		return IApplication.EXIT_OK;
	}

	/**
	 * Nothing to release, since start finishes all its work before it returns.
	 */
	public void stop() {
	}
}
