package com.ibm.langware.annotation.uima.internal;

import com.ibm.langware.annotation.uima.IUIMAEngineBuilder;
import com.ibm.langware.annotation.uima.util.UimaLogger;
import com.ibm.rcp.content.IContentType;
import com.ibm.rcp.textanalyzer.uima.IUIMAComponent;
import com.ibm.rcp.textanalyzer.uima.UIMAComponentManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.uima.UIMAException;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.cas.CAS;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Registry for UIMA analysis engines that can be found in the platform
 */
public class UIMAEngineManager {

	private static final String PKG_NAME = UIMAEngineManager.class.getPackage().getName();
	private static final String CLASS_NAME = UIMAEngineManager.class.getName();
	private static final String EXT_POINT_ID = "com.ibm.langware.annotation.uima.UIMAEngines"; //$NON-NLS-1$
	private static final String EXT_ENGINE_ATTR = "uimaEngine"; //$NON-NLS-1$
	private static final String EXT_CAPABILITY_ATTR = "capability"; //$NON-NLS-1$
	private static final String EXT_TYPE_ATTR = "uimaType"; //$NON-NLS-1$
	private static final String EXT_FEAT_ATTR = "uimaFeature"; //$NON-NLS-1$
	private static final String ID_ATTR = "id"; //$NON-NLS-1$
	private static final String NAME_ATTR = "name"; //$NON-NLS-1$
	private static final String LOCALES_ATTR = "locales"; //$NON-NLS-1$
	private static final String BUILDER_CLASS_ATTR = "uimaBuilderClass"; //$NON-NLS-1$
	
	private static UIMAEngineManager instance = null;
	
	/**
	 * Returns the registry for UIMA engines
	 * @return the registry for UIMA engines
	 */
	public static UIMAEngineManager getInstance(){		
		// The first call builds the registry and reads the extension registry once. Later calls
		// reuse that instance, so engines contributed after that point are not seen.
		if (instance == null) instance = new UIMAEngineManager();
		return instance;
	}
	
	private List<UIMAEngine> engines = new ArrayList<UIMAEngine>();
	
	private UIMAEngineManager(){
		retrieveEngines();
	}
	
	private void retrieveEngines(){		
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint extensionPoint = registry.getExtensionPoint(EXT_POINT_ID);
		if (extensionPoint != null){
			IExtension[] extensions = extensionPoint.getExtensions();			
			for(int i=0; i<extensions.length; i++){		

				IConfigurationElement[] configElements = extensions[i].getConfigurationElements();
				for(int j=0; j<configElements.length; j++) {
					// Element names match case-insensitively. Any other element under the
					// extension is ignored.
					if (EXT_ENGINE_ATTR.equalsIgnoreCase(configElements[j].getName())){
						try {
							engines.add(new UIMAEngine(configElements[j]));
						} catch (CoreException e) {
							e.printStackTrace();
						}
					}
				}
			}		
		}		
	}	
	
	/**
	 * Trims the value and turns a blank value into null, so callers only need to test for null.
	 */
	private static String getAttribute(IConfigurationElement element, String name){
		String res = element.getAttribute(name);
		if (res != null) {
			res = res.trim();
			if (res.length()==0) res = null;
		}
		return res;
	}
	
	/**
	 * Returns a list of all registered UIMA engines.
	 * @return a list of all registered UIMA engines
	 */
	public List<UIMAEngine> getAllEngines(){
		// This is the live internal list, so a change made through it changes what every later
		// lookup sees.
		return engines;
	}
	
	/**
	 * Gets a list of UIMA engines supporting a specified {@code <locale,contentTypes>} pair
	 * @param locale the locale for which to search engines
	 * @param contentTypes the content types for which to search engines. Engines that support any of the 
	 * content types (directly or through a type mapping) in their capabilities are returned
	 * @return a list of UIMA engines supporting the specified locale and content types pair.
	 */
	public List<UIMAEngine> getEngines(String locale, IContentType[] contentTypes){
		// A null array falls back to matching on locale alone.
		if (contentTypes == null) return getEngines(locale);
		
		List<UIMAEngine> res = new ArrayList<UIMAEngine>();
		
		//for each engine check if it has any capability that matches any of the given types
		UIMATypesMapper mapper = UIMATypesMapper.getInstance();
		for (UIMAEngine e : engines) {
			boolean foundMatch = false;
			// foundMatch stops the scan at the first content type that matches, so each engine is
			// added at most once.
			for (int i=0; i<contentTypes.length && !foundMatch; i++){
				String mappedType = contentTypes[i].getId();
				if (e.isSupportedCapability(locale, mappedType)){
					res.add(e);
					foundMatch = true;
				} else {
					//check for multiple content types maps to the same resource
					String[] ct = mapper.getTypesFromMap(mappedType);
					for(String s : ct){
						if(e.isSupportedCapability(locale, s)){
							res.add(e);
							foundMatch = true;
							break;
						}
					}
				}
			}
		}
		
		
		return res;
	}
	
	/**
	 * Gets a list of UIMA engines supporting a specified locale
	 * @param locale the locale for which to search engines
	 * @return a list of UIMA engines supporting the specified locale
	 */
	public List<UIMAEngine> getEngines(String locale){
		List<UIMAEngine> res = new ArrayList<UIMAEngine>();
		Iterator<UIMAEngine> it = engines.iterator();
		while (it.hasNext()){
			UIMAEngine e = it.next();
			// Engines declaring no capabilities always pass.
			if (e.isSupportedLocale(locale)) res.add(e);
		}
		return res;
	}
	
	/**
	 * Represent instances of UIMA engines registered in the Eclipse platform's extension registry
	 * <p> This class is meant to be used by other components of the text analyzer if full control over the engine
	 * capabilities and configuration parameters is required
	 */
	public static class UIMAEngine {
		
		/**
		 * A UIMA capability representation
		 */
		public static class Capability {
			
			/**
			 * Reads the supported locales and UIMA types of a capability in a UIMA engine 
			 */
			private Capability(IConfigurationElement element){
				String sLocales = getAttribute(element, LOCALES_ATTR);
				if (sLocales != null && sLocales.length()>0){
					// The parts are not trimmed, so locales must be listed without spaces, e.g.
					// "en,fr". A missing or blank attribute leaves locales null, which means any
					// locale.
					locales = sLocales.split(","); //$NON-NLS-1$
				}				
				
				IConfigurationElement[] subelements = element.getChildren(EXT_TYPE_ATTR);
				if (subelements != null) {
					for(IConfigurationElement e : subelements){						
						String lName = getAttribute(e, NAME_ATTR);
						if (lName != null && lName.length()>0){
							Set<String> features = new HashSet<String>();
							IConfigurationElement[] subsub = e.getChildren(EXT_FEAT_ATTR);
							if (subsub != null){
								for(IConfigurationElement ee : subsub) {
									String fName = getAttribute(ee, NAME_ATTR);
									if (fName != null && fName.length()>0){
										features.add(fName);
									}
								}
							}							
							// A type repeated within one capability replaces the earlier feature
							// set. A type with no features maps to an empty set.
							supportedTypes.put(lName, features);
						}
					}
				}
			}
			
			String[] locales;			
			Map<String, Set<String>> supportedTypes = new Hashtable<String, Set<String>>();
			
			/**
			 * Returns the array of locales supported by this capability. 
			 * @return the array of locales supported by this capability
			 */
			public String[] getSupportedLocales(){
				return locales;
			}
			
			/**
			 * Determines whether the capability supports a given locale
			 * @param locale the locale to check for support 
			 * @return whether the capability supports a given locale
			 */
			public boolean isSupportedLocale(String locale){
				// Null locales means the capability places no limit on locale. A null argument
				// never matches a listed locale.
				if (locales == null) return true;
				for(String l : locales){
					if (l.equalsIgnoreCase(locale)) return true;
				}
				return false;
			}
			
			/**
			 * Returns the names of the UIMA types supported in this capability and the features 
			 * that can be accessed for each type.<p> If no types are declared as supported, then
			 * all types can be accessed
			 * @return the names of the UIMA types supported in this capability and the features 
			 * that can be accessed for each type.
			 */
			public Map<String, Set<String>> getSupportedTypes(){
				return supportedTypes;
			}
			
			/**
			 * Determines whether the capability supports a given type
			 * @param type the qualified name of a UIMA type
			 * @return whether the capability supports a given type
			 */
			public boolean isSupportedType(String type){
				// An empty type map means every type is accepted.
				if (supportedTypes.size() == 0) return true;
				return supportedTypes.containsKey(type);
			}				
			
		}
		
		private UIMAEngine(IConfigurationElement element) throws CoreException {
			id = getAttribute(element, ID_ATTR);
			// Without an id, the engine keeps no builder and no capabilities, so both support
			// checks accept any input.
			if (id == null) return;
			
			if (getAttribute(element, BUILDER_CLASS_ATTR) != null){
				// Creating the builder can throw CoreException, which propagates so that
				// retrieveEngines skips this engine.
				builder = (IUIMAEngineBuilder)element.createExecutableExtension(BUILDER_CLASS_ATTR);
			}
			
			IConfigurationElement[] elements = element.getChildren(EXT_CAPABILITY_ATTR);
			if (elements ==null) return;			
			for(IConfigurationElement e : elements){
				capabilities.add(new Capability(e));
			}
		}
		
		AnalysisEngine engine;
		CAS aCAS;
		IUIMAEngineBuilder builder;
		String id;
		List<Capability> capabilities = new ArrayList<Capability>();
		
		/**
		 * Returns an instance of the underlying UIMA analysis engine
		 * @return an instance of the underlying UIMA analysis engine or null if it cannot be created
		 */
		public AnalysisEngine getAnalysisEngine(){
			// The engine is created at most once and then cached. If the component is missing or
			// creation fails, it stays null and the next call tries again.
			if (engine == null) {
				IUIMAComponent c = UIMAComponentManager.getInstance().getUIMAComponentByID(id);
				if (c != null) {
					try {
						if (builder != null) {
							engine = builder.createAnalysisEngine(c);
						}
						else {
							engine = c.createAnalysisEngine();
						}
					} catch (UIMAException e) {
						UimaLogger.log(Level.SEVERE, PKG_NAME, CLASS_NAME, "getAnalysisEngine", //$NON-NLS-1$
								UimaLogger.SEVERE__cannot_create_analysis_engine_instance, e);
					}
				}
			}
			return engine;
		}
		
		/**
		 * Returns a Common Analysis Structure (CAS) compatible with the underlying UIMA analysis engine
		 * @return a Common Analysis Structure (CAS) compatible with the underlying UIMA analysis engine
		 */
		public CAS getCAS(){
			// The engine comes from getAnalysisEngine, so there is no CAS while it cannot be created.
			// The CAS is created once and the same instance is returned on every later call.
			if (aCAS == null && getAnalysisEngine() != null) {				
				try {
					if (builder != null) {
						aCAS = builder.createCAS(engine);
					}
					else {
						aCAS = engine.newCAS();
					}
				} catch (UIMAException e) {
					UimaLogger.log(Level.SEVERE, PKG_NAME, CLASS_NAME, "getCAS", //$NON-NLS-1$
							UimaLogger.SEVERE__couldnot_create_cas_instance, e);
				}
			}			
			return aCAS;			
		}
		
		/**
		 * Gets the capabilities this analysis engine supports.
		 * @return the capabilities this analysis engine supports
		 */
		public List<Capability> getCapabilities(){
			return capabilities;
		}
		
		/**
		 * Returns whether this engine can operate in documents of a given locale and type 
		 * @param locale the document locale
		 * @param type the qualified name of a UIMA type present in the document
		 * @return whether this engine can operate in documents of a given locale and type
		 */
		public boolean isSupportedCapability(String locale, String type){
			// No capabilities means any locale and type. Otherwise a single capability must accept
			// both the locale and the type; a locale match in one capability and a type match in
			// another does not count.
			if (capabilities.size() == 0) return true;
			
			Iterator<Capability> it = capabilities.iterator();
			while (it.hasNext()){
				Capability cap = it.next();
				if (cap.isSupportedLocale(locale) && cap.isSupportedType(type)) return true;
			}
			return false;
		}
		
		boolean isSupportedLocale(String locale){
			// Same rule as isSupportedCapability, checking the locale only.
			if (capabilities.size() == 0) return true;
			
			Iterator<Capability> it = capabilities.iterator();
			while (it.hasNext()){
				Capability cap = it.next();
				if (cap.isSupportedLocale(locale)) return true;
			}
			return false;
		}
		
	}
	
}
