package com.ibm.langware.annotation.uima.internal;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Registry of UIMA feature mappings for a particular type. e.g. mapping 
 * <code>
 * "com.ibm...ExtendedOntologyClass">"gmr5:OntologyClass" => "cuc">".
 * </code>
 * <br>
 * Additionally, UIMA type mappings can be defined e.g. mapping
 * <code>
 * "gate:location">"com.ibm...Location* => "Location"" 
 * </code>
 * which can be used to ensure the availability of highlighters in the text analyzer
 * that would otherwise be disabled
 * 
 */
public class UIMATypesMapper {

	private static final String EXT_POINT_ID = "com.ibm.langware.annotation.uima.UIMATypeMapping"; //$NON-NLS-1$
	private static final String EXT_TYPE_ATTR = "uimaType"; //$NON-NLS-1$
	private static final String EXT_FEAT_ATTR = "feature"; //$NON-NLS-1$
	private static final String NAME_ATTR = "name"; //$NON-NLS-1$
	private static final String MAPPING_ATTR = "mapping"; //$NON-NLS-1$
	
	private static UIMATypesMapper instance = null;		
	
	/**
	 * Returns the UIMA type and feature mapper defined in the platform
	 * @return the UIMA type and feature mapper defined in the platform
	 */
	public static UIMATypesMapper getInstance(){		
		// Built on first use; the mappings are read from the extension registry only once.
		if (instance == null) instance = new UIMATypesMapper();
		return instance;
	}
	
	private Map<String, String> typeMapping = new Hashtable<String,String>();
	private Map<String, Map<String, String>> featMapping = new Hashtable<String, Map<String,String>>();
	
	private UIMATypesMapper(){
		createTypeFeatureMappings();
	}
	
	private void createTypeFeatureMappings(){		
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint extensionPoint = registry.getExtensionPoint(EXT_POINT_ID);
		if (extensionPoint != null){
			IExtension[] extensions = extensionPoint.getExtensions();			
			for(int i=0; i<extensions.length; i++){		

				IConfigurationElement[] configElements = extensions[i].getConfigurationElements();
				for(int j=0; j<configElements.length; j++) {
					if (EXT_TYPE_ATTR.equalsIgnoreCase(configElements[j].getName())){						
						String type = getAttribute(configElements[j], NAME_ATTR);
						String uimaType = getAttribute(configElements[j], MAPPING_ATTR);
						// An entry without a name is ignored entirely. The mapping attribute is
						// optional, so features can be mapped for a type that has no type mapping.
						if (type!=null){ 
							if (uimaType != null) {
								// If the same name appears again, the later entry replaces the
								// mapping, in the order the registry returns extensions.
								typeMapping.put(type, uimaType); 
							}
							//check for mapped features with the uimaType										
							IConfigurationElement[] sub = configElements[j].getChildren(EXT_FEAT_ATTR);
							// The feature map is stored only when feature children exist. A later
							// entry for the same type replaces the whole map rather than merging
							// with it.
							if (sub != null && sub.length>0){								
								featMapping.put(type, createFeaturesMap(sub));									
							}
						}
					}
				}
			}		
		}
	}		
	
	private Map<String,String> createFeaturesMap(IConfigurationElement[] subelements){
		// Pairs that lack either a name or a mapping are skipped.
		Map<String,String> res = new Hashtable<String,String>(subelements.length);
		for (int i = 0; i < subelements.length; i++) {						
			String feature = getAttribute(subelements[i], NAME_ATTR);
			String mapping = getAttribute(subelements[i], MAPPING_ATTR);
			if (feature != null && mapping != null){
				res.put(feature, mapping);
			}
		}		
		return res;
	}
	
	private String getAttribute(IConfigurationElement element, String name){
		String res = element.getAttribute(name);
		if (res != null) {
			res = res.trim();
			if (res.length()==0) res = null;
		}
		return res;
	}
	
	/**
	 * Gets the alternative qualified name in the UIMA ontology for the given type
	 * @param type the qualified name of the type to return an alternative for
	 * @return the alternative qualified name in the UIMA ontology for the given type
	 */
	public String getTypeMapping(String type){
		// Returns null for an unmapped type. A null type throws NullPointerException, because
		// Hashtable rejects null keys.
		return typeMapping.get(type);
	}
	
	/**
	 * Gets the alternative qualified name for the given feature of the given UIMA type
	 * @param type the qualified name of the type that declares the feature
	 * @param feature the qualified name of the feature to resolve
	 * @return the alternative qualified name of the feature, or null if none is mapped
	 */
	public String getFeatureMapping(String type, String feature){
		Map<String, String> map = featMapping.get(type);
		if (map == null) return null;
		return map.get(feature);
	}
	
	/**
	 * Returns a list of qualified names for any UIMA type that, as specified through the extension
	 * point, map to the given type
	 * @param type the qualified type name whose mappings should be returned
	 * @return a list of qualified names for any UIMA type that maps to the given type
	 */
	public String[] getTypesFromMap(String type){		
		
		// Linear scan over all mappings. Locking the Hashtable keeps the iteration consistent with
		// its own synchronized puts. Example: with A→X, B→X and C→Y, "X" yields A and B in no
		// defined order; an unmapped value yields an empty array.
		ArrayList<String> keys = new ArrayList<String>(typeMapping.size());
		synchronized(typeMapping){
			for(Map.Entry<String,String> e: typeMapping.entrySet()){
				// Values are never null, since only non-null mappings are put.
				if (e.getValue().equals(type)) {
					keys.add(e.getKey());
				}
			}
		}
		return keys.toArray(new String[keys.size()]);
	}
	
	
	
	
}
