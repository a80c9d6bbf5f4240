/*
 * Stand-in for the host's annotation of a document: a content found at an offset of the text.
 */
package com.ibm.rcp.annotation;

import com.ibm.rcp.content.DocumentContent;

public class DocumentContentAnnotation {

	private final DocumentContent content;
	private final int offset;

	public DocumentContentAnnotation(DocumentContent content, int offset) {
		this.content = content;
		this.offset = offset;
	}

	public DocumentContent getContent() {
		return content;
	}

	public int getOffset() {
		return offset;
	}
}
