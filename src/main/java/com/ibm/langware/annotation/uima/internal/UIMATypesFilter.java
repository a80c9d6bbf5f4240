package com.ibm.langware.annotation.uima.internal;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Class that contains a list of UIMA types that are not allowed
 * to be activated in the IBM UIMA Text Analysis Plug-in.
 * <p> This list shall not be modified externally and is aimed to filter
 * common system types such as Sofás, Annotations, etc...
 */
public class UIMATypesFilter {
	
	private static final String EXT_POINT_ID = "com.ibm.langware.annotation.uima.UIMATypesFilter"; //$NON-NLS-1$
	private static final String EXT_NAME_ATTR = "uimaType"; //$NON-NLS-1$
	private static final String TYPE_NAME_ATTR = "name"; //$NON-NLS-1$
	
	private static UIMATypesFilter instance = null;
	
	/**
	 * Returns the UIMA types filter
	 * @return the UIMA types filter
	 */
	public static UIMATypesFilter getInstance(){		
		// Built on first use; the filter list is read from the extension registry only once.
		if (instance == null) instance = new UIMATypesFilter();
		return instance;
	}
	
	private Set<String> types = new HashSet<String>();
	
	private UIMATypesFilter(){
		createFiltersList();
	}
	
	private void createFiltersList(){		
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint extensionPoint = registry.getExtensionPoint(EXT_POINT_ID);
		if (extensionPoint != null){
			IExtension[] extensions = extensionPoint.getExtensions();			
			for(int i=0; i<extensions.length; i++){		

				IConfigurationElement[] configElements = extensions[i].getConfigurationElements();
				for(int j=0; j<configElements.length; j++) {
					// Only elements named uimaType count, compared case-insensitively. Entries
					// with a missing or blank name are dropped.
					if (EXT_NAME_ATTR.equalsIgnoreCase(configElements[j].getName())){
						String type = getAttribute(configElements[j], TYPE_NAME_ATTR);
						// The list is a set, so the same type named by several extensions is
						// stored once.
						if (type!=null) types.add(type);
					}
				}
			}		
		}		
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
	 * Determines whether a given type is allowed, i.e. not listed in the filter
	 * @param type the qualified name of a UIMA type
	 * @return whether a given type is allowed
	 */
	public boolean isAllowed(String type){
		// Any type not listed is allowed. A null type is also allowed, because
		// HashSet.contains(null) returns false.
		return !types.contains(type);
	}
}
