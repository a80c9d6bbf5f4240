/*
 * Boots the framework, then installs every location, then starts the bundles, so the bundles can
 * resolve against each other before any of them starts. Each location's file URI is recorded with
 * its bundle, and getBundle uses that record to map a class back to the bundle whose location is
 * the class's code source.
 */
package com.ibm.langware.annotation.uima;

import java.io.File;
import java.net.URI;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarFile;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Starts Equinox in-process once per JVM, with the bundles of the test class path, the plug-in and
 * the test bundle. Bundles and tests share their classes through boot delegation to the
 * application class loader; as a FrameworkUtilHelper (META-INF/services), this class then tells
 * the framework which bundle a class comes from.
 */
public final class Equinox implements FrameworkUtilHelper {

	/**
	 * Filled by start, and keyed by the absolute file URI of each installed location, the same
	 * form that getBundle builds from a code source.
	 */
	private static final Map<URI, Bundle> bundlesBySource = new HashMap<URI, Bundle>();

	private static boolean started;

	/**
	 * Gives empty for a class without a code source, for a location that was never installed, or
	 * for a location that cannot become a URI.
	 */
	public Optional<Bundle> getBundle(Class<?> type) {
		CodeSource source = type.getProtectionDomain().getCodeSource();
		try {
			return Optional.ofNullable(source == null ? null : bundlesBySource.get(source.getLocation().toURI()));
		} catch (java.net.URISyntaxException e) {
			return Optional.empty();
		}
	}

	public static synchronized void start() throws Exception {
		if (started) return;
		Map<String, String> props = new HashMap<String, String>();
		props.put("osgi.parentClassloader", "app");
		// Boot delegation of every package, together with the app parent loader above, lets
		// bundles load classes from the test class path.
		props.put("org.osgi.framework.bootdelegation", "*");
		props.put("osgi.nl", "en_US");
		// No application is run at startup, and the framework is kept alive after it, because the
		// tests drive it themselves.
		props.put("eclipse.ignoreApp", "true");
		props.put("osgi.noShutdown", "true");
		props.put("osgi.clean", "true");
		props.put("osgi.configuration.area", new File("target/osgi").getAbsolutePath());
		EclipseStarter.setInitialProperties(props);
		BundleContext context = EclipseStarter.startup(new String[0], null);

		List<String> locations = new ArrayList<String>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!entry.endsWith(".jar")) continue;
			try (JarFile jar = new JarFile(entry)) {
				String name = jar.getManifest().getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
				// The framework's own jar also has a symbolic name, with directives after ';', and
				// it is skipped because it already runs as the system bundle.
				if (name != null && !name.startsWith("org.eclipse.osgi;")) locations.add(entry);
			}
		}
		locations.add("target/classes");
		locations.add("target/test-classes/testbundle");
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (String location : locations) {
			File file = new File(location).getAbsoluteFile();
			// reference: installs the jar or folder where it lies, so the location stays the disk
			// path that code sources report.
			Bundle bundle = context.installBundle("reference:" + file.toURI());
			bundlesBySource.put(file.toURI(), bundle);
			bundles.add(bundle);
		}
		for (Bundle bundle : bundles) {
			// Fragments cannot be started; they attach to their hosts when those resolve.
			if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) bundle.start();
		}
		// Set only after every step has succeeded, so if an exception escapes, a later call runs
		// the whole startup again.
		started = true;
	}
}
