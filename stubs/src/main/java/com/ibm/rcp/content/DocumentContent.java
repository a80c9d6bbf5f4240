/*
 * Stand-in for the host's document content: the text found for a content type, and its properties.
 */
package com.ibm.rcp.content;

import java.util.Properties;

public class DocumentContent {

	private final IContentType contentType;
	private final Properties properties = new Properties();

	/**
	 * The text itself is kept by the callers among the properties.
	 */
	public DocumentContent(IContentType contentType, String text) {
		this.contentType = contentType;
	}

	public IContentType getContentType() {
		return contentType;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}
}
