/*
 * Stand-in for the host's content type implementation.
 */
package com.ibm.rcp.content;

import java.util.Properties;

public class ContentType implements IContentType {

	private final String id;
	private final String displayName;
	private final Properties properties = new Properties();

	public ContentType(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}
}
