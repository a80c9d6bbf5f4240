/*
 * Stand-in for the host's document annotator interface, which no registry serves: only the member
 * that the plug-in implements.
 */
package com.ibm.rcp.annotation;

import com.ibm.rcp.content.IContentType;

public interface IDocumentAnnotator {

	DocumentContentAnnotation[] annotate(IContentType[] contentTypes, String text);
}
