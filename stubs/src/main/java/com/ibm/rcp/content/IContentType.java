/*
 * Stand-in for the host's content type: an id, a display name and its properties.
 */
package com.ibm.rcp.content;

import java.util.Properties;

public interface IContentType {

	String getId();

	String getDisplayName();

	Properties getProperties();
}
