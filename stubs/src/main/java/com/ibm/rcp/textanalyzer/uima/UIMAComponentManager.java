/*
 * Stand-in for the host's registry of UIMA components. It reads the components that bundles
 * contribute to the extension point UIMAComponents of this bundle (see plugin.xml): an id and the
 * path of an analysis engine descriptor inside the contributing bundle.
 */
package com.ibm.rcp.textanalyzer.uima;

import java.io.IOException;
import java.net.URL;

import org.apache.uima.UIMAException;
import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.ResourceManager;
import org.apache.uima.resource.ResourceSpecifier;
import org.apache.uima.util.XMLInputSource;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWiring;

public class UIMAComponentManager {

	private static final String EXT_POINT_ID = "com.ibm.rcp.textanalyzer.uima.UIMAComponents"; //$NON-NLS-1$

	private static final UIMAComponentManager instance = new UIMAComponentManager();

	public static UIMAComponentManager getInstance() {
		return instance;
	}

	/**
	 * Returns the component contributed under the given id, or null for an unknown or null id.
	 */
	public IUIMAComponent getUIMAComponentByID(String id) {
		if (id == null) return null;
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXT_POINT_ID)) {
			if (id.equals(element.getAttribute("id"))) return new Component(element); //$NON-NLS-1$
		}
		return null;
	}

	private static final class Component implements IUIMAComponent {

		private final IConfigurationElement element;

		Component(IConfigurationElement element) {
			this.element = element;
		}

		/**
		 * Parses the descriptor and produces the engine with a resource manager that loads the
		 * annotator classes through the contributing bundle.
		 */
		public AnalysisEngine createAnalysisEngine() throws UIMAException {
			Bundle bundle = Platform.getBundle(element.getContributor().getName());
			String path = element.getAttribute("descriptor"); //$NON-NLS-1$
			URL url = bundle.getEntry(path);
			if (url == null) throw new ResourceInitializationException(new IOException(path + " not found in " + bundle.getSymbolicName()));
			ResourceSpecifier specifier;
			try {
				specifier = UIMAFramework.getXMLParser().parseResourceSpecifier(new XMLInputSource(url));
			} catch (IOException e) {
				throw new ResourceInitializationException(e);
			}
			ResourceManager rm = UIMAFramework.newDefaultResourceManager();
			rm.setExtensionClassLoader(bundle.adapt(BundleWiring.class).getClassLoader(), true);
			return UIMAFramework.produceAnalysisEngine(specifier, rm, null);
		}
	}
}
