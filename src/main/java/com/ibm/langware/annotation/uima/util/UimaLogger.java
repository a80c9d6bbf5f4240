/*
 * Supplies localized message texts and routes them to java.util.logging. The static block fills
 * each public String field from the messages bundle when the class loads, so callers pass those
 * fields as msg; the four log overloads each look up a named Logger, skip all work when the level
 * is disabled, and record the message with an explicit source class and method.
 */
package com.ibm.langware.annotation.uima.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;

public class UimaLogger extends NLS{

	/**
	 * NLS assigns this field the bundle value whose key matches the field name.
	 */
	public static String SEVERE__cannot_create_analysis_engine_instance;
	public static String SEVERE__couldnot_create_cas_instance;
	public static String FINEST__cannot_create_type_system_description;
	public static String FINEST__reconfiguring_the_engine_failed;
	public static String SEVERE__error_during_processing;
	public static String FINEST__no_type_defined_with_the_given_name;
	public static String FINEST__no_content_types_specified_all_returned;
	public static String FINEST__error_getting_feature_value;
	public static String SEVERE__analysis_engine_processing_failed;
	public static String SEVERE__specified_impl_class_does_not_impl_interface;
	public static String SEVERE__no_impl_class_for_interface;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages("com.ibm.langware.annotation.uima.util.messages", UimaLogger.class);//$NON-NLS-1$
	}
	
	public static void log(Level level, String loggerName, String className,
			String methodName, String msg){
		Logger logger = Logger.getLogger(loggerName);
		if((logger!=null)&&logger.isLoggable(level)){
			logger.logp(level, className, methodName, msg);
		}
	}

	public static void log(Level level, String loggerName, String className,
			String methodName, String msg, Exception e){
		Logger logger = Logger.getLogger(loggerName);
		if((logger!=null)&&logger.isLoggable(level)){
			logger.logp(level, className, methodName, msg, e);
		}
	}
	
	public static void log(Level level, String loggerName, String className,
			String methodName, String msg, String[] parameters){
		Logger logger = Logger.getLogger(loggerName);
		if((logger!=null)&&logger.isLoggable(level)){
			// The parameters travel unbound in the log record; the handler's formatter substitutes
			// them into placeholders when the record is formatted.
			logger.logp(level, className, methodName, msg, parameters);
		}
	}
	
	public static void log(Level level, String loggerName, String className,
			String methodName, String msg, String[] parameters, Exception e){
		Logger logger = Logger.getLogger(loggerName);
		if((logger!=null)&&logger.isLoggable(level)){
			// The placeholders are filled here because logp has no overload that takes both
			// parameters and a throwable.
			String msgBound = bind(msg, parameters);
			logger.logp(level, className, methodName, msgBound, e);
		}
	}
	
}
