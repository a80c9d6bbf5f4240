package com.ibm.langware.annotation.uima;

import com.ibm.dltj.DLTException;
import com.ibm.dltj.Dictionary;
import com.ibm.dltj.fst.MatchBuffer;
import com.ibm.dltj.gloss.TokenClassGloss;
import com.ibm.langware.annotation.uima.internal.UIMAEngineManager;
import com.ibm.langware.annotation.uima.internal.UIMAEngineManager.UIMAEngine;
import com.ibm.langware.annotation.uima.internal.UIMATypesFilter;
import com.ibm.langware.annotation.uima.internal.UIMATypesMapper;
import com.ibm.langware.annotation.uima.util.UimaLogger;
import com.ibm.rcp.annotation.DocumentContentAnnotation;
import com.ibm.rcp.annotation.IDocumentAnnotator;
import com.ibm.rcp.content.ContentType;
import com.ibm.rcp.content.DocumentContent;
import com.ibm.rcp.content.IContentType;

import java.io.IOException;
import java.io.InputStream;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.ArrayFS;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.CommonArrayFS;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.StringArrayFS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.TypeSystem;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.core.runtime.Platform;

/**
 * This class retrieves annotations made by UIMA Analysis Engines.
 * 
 */
public class UimaAnnotatorsAdapter implements IDocumentAnnotator {

	private static final String PKG_NAME = UimaAnnotatorsAdapter.class.getPackage().getName();
	private static final String CLASS_NAME = UimaAnnotatorsAdapter.class.getName();
	
	private static final String CONTENTS_PROP = "contents";

	/* System property to define a chunk size of the input text. */
	private static final int DEFAULT_CHUNK_SIZE = 64 * 1024;
	/**
	 * The key is the lowercased class name plus ".chunksize", giving
	 * "com.ibm.langware.annotation.uima.uimaannotatorsadapter.chunksize".
	 */
	private static final String PROPERTY_CHUNK_SIZE = CLASS_NAME.toLowerCase() + ".chunksize";

	private final UIMAEngineManager engineMgr;

	/**
	 * The iterator, the separator's match buffer and each engine's CAS are shared per instance,
	 * which is why annotate is synchronized.
	 */
	private final StringCharacterIterator citr;

	private final String locale;

	private final ChunkSeparator separator;

	/* chunk size in chars */
	private int chunk_size;

	/* search size for a best break point */
	private int seek_range;

	/* pattern to find index [x] on a feature name */
	private static final Pattern idxPattern = Pattern.compile("\\[\\d*\\]");

	/* pattern to find brackets [] on a feature name */
	private static final Pattern bracketsPattern = Pattern.compile("\\[\\]");

	public UimaAnnotatorsAdapter() {
		this.chunk_size = DEFAULT_CHUNK_SIZE;
		this.engineMgr = UIMAEngineManager.getInstance();
		this.citr = new StringCharacterIterator("");
		// Converts the platform locale to hyphen form, so "en_US" becomes "en-US". The result
		// selects engines and becomes the document language of every CAS.
		this.locale = Platform.getNL().replace('_', '-');
		this.separator = new ChunkSeparator();
		
		String strSize = System.getProperty(PROPERTY_CHUNK_SIZE);
		if (strSize != null) {
			// A non-numeric value falls back to the default. Any integer is taken as given.
			try { this.chunk_size = Integer.parseInt(strSize); }
			catch(NumberFormatException ex) { this.chunk_size = DEFAULT_CHUNK_SIZE; }
		}
		
		/* find the best chunk length in seek range [ max_length - (max_length/20), max_length ] */
		this.seek_range = this.chunk_size/20;
	}

	/**
	 * Annotates the given text content following the indicated types.<br>
	 * The annotation is made using the UIMA Annotators available for the
	 * current locale.<br>
	 * <br>
	 * In order to reduce the possible memory issues, the given input content will
	 * be processed in piecewise "chunk size" of the total length. At each
	 * reading point the input reader tries to seek for the best break point
	 * starting from the chunk length to seek range. For example: chunk length(c)
	 * -> length(s), length of the seek range is 5% of c. so we start reading at
	 * c-s ...c and seek for the best break point using the break rules; if no
	 * rule applied we choose the last considered position.
	 * 
	 * @param contentTypes
	 *            the content types to use to annotate the document. If null,
	 *            all the UIMA FS annotations are returned
	 * @param text
	 *            the content to annotate
	 * @return the annotations for the given document, an empty array if there's
	 *         no annotation on the given text
	 */
	public synchronized DocumentContentAnnotation[] annotate(
            IContentType[] contentTypes, String text) {

		// An empty array asks for nothing and returns no annotations. Null instead means every
		// allowed annotation.
		if (contentTypes != null && contentTypes.length == 0){
			return new DocumentContentAnnotation[0];
		}

		if (text == null || text.length() == 0) {
			return new DocumentContentAnnotation[0];
		}

		final List engines = this.engineMgr.getEngines(this.locale, contentTypes);
		if (engines.size() == 0)
			return new DocumentContentAnnotation[0];

		final List pres = new ArrayList();
		int index = 0;
		this.citr.setText(text);
		
		// The loop advances only while nextpos exceeds index. That holds because the break point
		// is never below min(index + chunk_size - seek_range, text length).
		while (index < text.length()) {
			// On the last chunk the start is clamped to the text length, so the chunk runs to the
			// end of the text.
			int nextpos = this.separator.getBestBreakPoint(citr, index + this.chunk_size - this.seek_range, this.seek_range);

			Iterator itr = engines.iterator();
			while (itr.hasNext()) {
				UIMAEngine engine = (UIMAEngineManager.UIMAEngine) itr.next();
				AnalysisEngine ae = engine.getAnalysisEngine();
				if (ae == null) continue;
				CAS cas = engine.getCAS();
				if (cas == null) continue;
				
				cas.setDocumentLanguage(this.locale);
				// The CAS sees only this chunk, so annotation offsets are chunk-relative.
				// processResults adds index to make them absolute.
				cas.setDocumentText(text.substring(index, nextpos));
				try {
					ae.process(cas);
					// This must run before cas.reset(), since it reads annotations from the
					// engine's CAS.
					processResults(contentTypes, engine, index, pres);
				}
				catch (AnalysisEngineProcessException ex) {
					// A failing engine is logged and loses only this chunk. Other engines and
					// later chunks still run.
					UimaLogger.log(Level.SEVERE, PKG_NAME, CLASS_NAME, "annotate", 
					               UimaLogger.SEVERE__error_during_processing, ex);
				}
				finally {
					// Reset even after failure, so the next engine or chunk starts with an empty
					// CAS.
					cas.reset();
				}
			}
			
			index = nextpos;
		}

		// Results are ordered by chunk, then engine, then index order.
		return (DocumentContentAnnotation[]) pres.toArray(new DocumentContentAnnotation[pres.size()]);
	}

	/*
	 * Processes the results from the annotation passes.
	 */
	private void processResults(IContentType[] contentTypes, UIMAEngine engine, int offset, List pres) {
		DocumentContent content;
		Type[] types;
		AnnotationFS afs;

		CAS cas = engine.getCAS();
		TypeSystem ts = cas.getTypeSystem();

		// Null types: every annotation passing the types filter and the engine's capabilities for
		// this locale, each with a content type built from its UIMA type.
		if (contentTypes == null){
			UimaLogger.log(Level.FINEST, PKG_NAME, CLASS_NAME, "processResults",
			               UimaLogger.FINEST__no_content_types_specified_all_returned);

			UIMATypesFilter typesFilter = UIMATypesFilter.getInstance();
			for(FSIterator fsit = cas.getAnnotationIndex().iterator(); fsit.hasNext();){
				afs = (AnnotationFS)fsit.next();
				Type type = afs.getType();
				String typeName = type.getName();
				if (typesFilter.isAllowed(typeName)){
					if (engine.isSupportedCapability(this.locale, typeName)){
						content = createDocumentContent(afs, createContentType(type));
						pres.add(new DocumentContentAnnotation(content, afs.getBegin() + offset));
					}
				}
			}
			return;
		}
		
		// Each resolved UIMA type is iterated separately, so an annotation reachable through two
		// resolved types is added once per type.
		for (int i = 0; i < contentTypes.length; i++) {
			types = this.getAnnotationTypes(ts, contentTypes[i]);
			if (types == null || types.length == 0) {
				UimaLogger.log(Level.FINEST, PKG_NAME, CLASS_NAME, "processResults",
				               UimaLogger.FINEST__no_type_defined_with_the_given_name, new String[]{contentTypes[i].getId()});
				continue;
			}

			for (int j = 0; j < types.length; j++) {
				for (FSIterator fsit = cas.getAnnotationIndex(types[j]).iterator(); fsit.hasNext();) {
					afs = (AnnotationFS) fsit.next();
					content = createDocumentContent(afs, contentTypes[i]);
					pres.add(new DocumentContentAnnotation(content, afs.getBegin() + offset));
				}
			}
		}
	}

	/*
	 * Creates an IContentType from an UIMA Type
	 */
	private ContentType createContentType(Type type) {
		ContentType ct;

		UIMATypesMapper mapper = UIMATypesMapper.getInstance();
		
		String typeName = type.getName();
		// For example, the short name "person_name" is shown as "Person Name". An unmapped type
		// uses its full name as alias.
		String displayName = formatString(type.getShortName());
		String alias = mapper.getTypeMapping(typeName);
		if (alias == null || alias.length() == 0){
			alias = typeName;
		}

		ct = new ContentType(alias, displayName);
		ct.setProperty(alias, displayName);

		addPropertiesForContentType(ct, type);

		return ct;
	}

	/*
	 * Creates a DocumentContent starting from an AnnotationFS
	 */
	private DocumentContent createDocumentContent(AnnotationFS afs, IContentType ct) {
		String coveredText;
		DocumentContent dc;

		// The covered text is stored under both the content type id and "contents".
		coveredText = afs.getCoveredText();

		dc = new DocumentContent(ct, coveredText);
		dc.setProperty(ct.getId(), coveredText);
		dc.setProperty(CONTENTS_PROP, coveredText);

		addPropertiesToContent(ct, dc, afs);

		return dc;
	}

	/*
	 * Gets a list of UIMA annotation Types from the sourceDesc ContentType
	 */
	private Type[] getAnnotationTypes(TypeSystem ts, IContentType sourceDesc) {
		UIMATypesMapper mapper = UIMATypesMapper.getInstance();

		ArrayList result = new ArrayList();

		// The direct type comes first, then mapped names. Unknown names are dropped, so the result
		// may be empty but is never null.
		Type type = ts.getType(sourceDesc.getId());
		if (type != null) 
			result.add(type);
		
		String[] strMapArray = mapper.getTypesFromMap(sourceDesc.getId());
		if (strMapArray != null && strMapArray.length > 0) {
			for (int i = 0; i < strMapArray.length; i++) {

				type = ts.getType(strMapArray[i]);
				if (type != null) {
					result.add(type);
				}
			}
		}
		return (Type[]) result.toArray(new Type[result.size()]);
	}

	/*
	 * Adds to the given ContentType the Properties defined for the given UIMA
	 * Type.
	 */
	private void addPropertiesForContentType(ContentType ct, Type type) {
		List features = type.getFeatures();
		addProps2ContentType(ct, type, features, new String(), new HashSet());
	}

	/**
	 * path prefixes nested feature names with dots, e.g. "address.city". Mappings are always
	 * looked up under the outer annotation type's name. expanding holds the structure types being
	 * expanded along path, so a type that reaches itself through its features is expanded once.
	 */
	private void addProps2ContentType(ContentType ct, Type type, List features, String path, Set expanding) {
		
		UIMATypesMapper mapper = UIMATypesMapper.getInstance();
		
		Iterator featItr = features.iterator();
		while (featItr.hasNext()) {
			Feature feature = (Feature) featItr.next();
			/* skip the features "begin", "end" and "sofa" */
			String featShortName = feature.getShortName();
			if (!isFeatureAllowed(featShortName))
				continue;
			
			/* string display name */
			String displayName = null;
			/* Type to check the type of the feature */
			Type rangeType = feature.getRange();
			/* resolved path name for occurrences of array */
			String key = path + featShortName;
			
			if (rangeType.isPrimitive()) {
				String alias = mapper.getFeatureMapping(type.getName(), key);
				if (alias == null || alias.length() == 0) {
					alias = key;
				}
				
				displayName = formatString(featShortName);
				ct.setProperty(alias, displayName);
			}
			else {
				// A primitive array becomes one property. Arrays of structures add nothing to the
				// content type here.
				if (rangeType.isArray()) {
					Type componentType = rangeType.getComponentType();
					if (componentType.isPrimitive()) {
						String alias = mapper.getFeatureMapping(type.getName(), key);
						if (alias == null || alias.length() == 0) {
							alias = key;
						}
						
						displayName = this.formatString(featShortName);
						ct.setProperty(alias, displayName);
					}
				} 
				else if (expanding.add(rangeType)) {
					StringBuffer sb = new StringBuffer(key).append('.');
					addProps2ContentType(ct, type, rangeType.getFeatures(), sb.toString(), expanding);
					expanding.remove(rangeType);
				}
			}
		}
	}

	/*
	 * Adds to the given DocumentContent the properties extracted from the
	 * features of the Annotation AnnotationFS.
	 */
	private void addPropertiesToContent(IContentType ct, DocumentContent dc, AnnotationFS afs) {
		Type type = afs.getType();
		addProps2Content(ct, dc, type, afs, new String(), false, new HashSet());
	}

	private void addProps2Content(IContentType ct, 
	                              DocumentContent dc, 
	                              Type type,
								  FeatureStructure fs, 
								  String path,
								  boolean isArray,
								  Set onPath) {
		// A structure already on the path is not entered again, so references that form a cycle end.
		if (!onPath.add(fs))
			return;

		UIMATypesMapper mapper = UIMATypesMapper.getInstance();
		// Features come from fs's own type. type stays the annotation's type for mapping lookups
		// at every depth.
		List feats = fs.getType().getFeatures();
		
		/* loop through features */
		Iterator featItr = feats.iterator();
		while (featItr.hasNext()) {

			Feature feat = (Feature) featItr.next();
			/* skip the features "begin", "end" and "sofa" */
			String featShortName = feat.getShortName();
			if (!isFeatureAllowed(featShortName))
				continue;
			
			/* Type to check the type of the feature */
			Type rangeType = feat.getRange();
			
			/* resolved path name for occurrences of array */
			String key = path + featShortName;

			try {
				if (rangeType.isPrimitive()) {
					// Inside a structure array, keys hold concrete indexes such as
					// "items[2].name". The mapping is looked up as "items[].name".
					String k = isArray ? this.resolveArraysInPath(key) : key;
					String alias = mapper.getFeatureMapping(type.getName(), k);
					if (alias == null || alias.length() == 0){
						// Unmapped keys keep their concrete indexes.
						alias = key;
					} 
					else {
						if (isArray){
							k = alias;
							// A mapped alias gets the key's indexes back in its "[]" slots. k
							// keeps the index-free alias for the content-type property.
							alias = this.resolveArraysInKey(alias, key);
						}
					}
					
					if (isArray){
						this.checkPropertyInContentType(ct, k, featShortName);
					}
					
					/* set the property value */
					String value = fs.getFeatureValueAsString(feat);
					if (value != null && value.length() != 0) {
						dc.setProperty(alias, value);
					}
				} 
				else {
					if (rangeType.isArray()) {
						Type componentType = rangeType.getComponentType();

						if (componentType.isPrimitive()) {
							String k = isArray ? this.resolveArraysInPath(key) : key;
							String alias = mapper.getFeatureMapping(type.getName(), k);
							if (alias == null || alias.length() == 0) {
								alias = key;
							}
							else {
								if (isArray) {
									k = alias;
									alias = this.resolveArraysInKey(alias, key);
								}
							}
							if (isArray) {
								this.checkPropertyInContentType(ct, k, featShortName);
							}
							
							String[] values = null;
							FeatureStructure fsv = fs.getFeatureValue(feat);
							if (fsv instanceof StringArrayFS) {
								values = ((StringArrayFS) fsv).toArray();
							}
							else if (fsv instanceof CommonArrayFS) {
								values = ((CommonArrayFS) fsv).toStringArray();
							}
							if (values != null) {
								for (int j = 0; j < values.length; j++) {
									// Elements are stored as alias[0], alias[1] and so on. Null or
									// empty elements are skipped, leaving gaps in the indexes.
									if (values[j] != null && values[j].length() != 0) {
										dc.setProperty(this.getArrayKey(alias, j), values[j]);
									}

								}
							}
						} 
						else {
							FeatureStructure featVal = fs.getFeatureValue(feat);
							if (featVal != null) {
								FeatureStructure[] objarr = ((ArrayFS) featVal).toArray();
								if (objarr != null) {
									for (int j = 0; j < objarr.length; j++) {
										// Each element is recursed with prefix "key[j].", and
										// isArray set to true.
										StringBuffer sb = new StringBuffer(this.getArrayKey(key, j)).append('.');
										addProps2Content(ct, dc, type, objarr[j], sb.toString(), true, onPath);
									}
								}
							}
						}
					} 
					else {
						FeatureStructure featVal = fs.getFeatureValue(feat);
						if (featVal != null) {
							StringBuffer sb = new StringBuffer(key).append('.');
							// isArray is passed on, so indexes from an enclosing array stay
							// resolved.
							addProps2Content(ct, dc, type, featVal, sb.toString(), isArray, onPath);
						}
					}
				}
			}
			catch (Exception ex) {
				// A failure on one feature is logged and the remaining features still run.
				UimaLogger.log(Level.FINEST, PKG_NAME, CLASS_NAME, "addProps2Content",
				               UimaLogger.FINEST__error_getting_feature_value,
				               new String[]{key}, ex);
			}
		}
		onPath.remove(fs);
	}

	/*
	 * Verifies if the given feature is admitted for the given UIMA type
	 */
	private boolean isFeatureAllowed(String featShortName) {
		/* skip the features "begin", "end" and "sofa" */
		if (!featShortName.equals("begin") && !featShortName.equals("end")&& !featShortName.equals("sofa")) {

			return true;
		}
		return false;
	}

	/** Formats a string to make it more readable
	 * <ul> <li> replaces underscores with spaces </li>
	 *      <li> capitalizes the first letter of a word </li>
	 * </ul>
	 * 
	 * @param str the input string
	 * @return a formatted string
	 */
	private String formatString(String str) {
		char[] cs = str.toCharArray();
		boolean toUpCase = true;
		for (int i = 0; i < cs.length; i++) {
			switch (cs[i]) {
				case '_':
					cs[i] = ' ';
					/* falls through: an underscore also starts a new word */
				case ' ': 
					toUpCase = true;
					break;
				default:
					if (toUpCase) {
						cs[i] = Character.toTitleCase(cs[i]);
						toUpCase = false;
					}
					break;
			}
		}
		return new String(cs);
	}
	
	/**
	 * checks if there's a property with the name <code>key</code> in the given
	 * ContentType object
	 * 
	 * @param ct
	 *            the ContentType object to check
	 * @param key
	 *            the name of the property
	 * @param value
	 *            the value to assign to the property <code>key</code> if the
	 *            property is not present in <code>ct</code>
	 */
	private void checkPropertyInContentType(IContentType ct, String key, String value) {
		if (ct.getProperties().getProperty(key) == null) {
			// Only a ContentType instance is updated. Other IContentType implementations are left
			// as they are.
			if (ct instanceof ContentType) {
				((ContentType) ct).setProperty(key, this.formatString(value));
			}
		}
	}

	/* replaces the array indexes [x] in the path with empty brackets [] */
	private String resolveArraysInPath(final String path) {
		// For example "a[2].b[10].c" becomes "a[].b[].c". Existing "[]" also match and stay
		// unchanged.
		return idxPattern.matcher(path).replaceAll("[]");
	}

	/*
	 * resolve use of arrays in the key string and replace it with [x] specified
	 * in path
	 */
	private String resolveArraysInKey(final String key, final String path) {
		// The i-th index of path fills the i-th "[]" of key. Key "x[].y[]" with path "a[3].b[12]"
		// gives "x[3].y[12]".
		Matcher pathMatcher = idxPattern.matcher(path);
		Matcher keyMatcher = bracketsPattern.matcher(key);
		
		boolean matchesKey = true, matchesPath = true;
		StringBuffer sb = new StringBuffer(key);
		/* length difference between the buffer and the original key */
		int shift = 0;
		while (true) {
			matchesPath = pathMatcher.find();
			// The key matcher advances only when the path has another index, keeping the two in
			// step. Leftover "[]" stay empty.
			matchesKey = matchesPath && keyMatcher.find();
			if ( !(matchesKey && matchesPath) ){
				break;
			}
			String strIdx = pathMatcher.group();
			/* apply the match as [idx] in the key value */
			sb.replace(keyMatcher.start() + shift, keyMatcher.end() + shift, strIdx);
			// After "[]" becomes "[3]" the buffer is one char longer, so shift moves later matches
			// from 5..7 to 6..8.
			shift += strIdx.length() - (keyMatcher.end() - keyMatcher.start());
		}
		return sb.toString();
	}

	/*
	 * Prepares the path to the index of the given array
	 */
	private String getArrayKey(final String path, final int index) {
		StringBuffer sb = new StringBuffer(path).append('[').append(index).append(']');
		return sb.toString();
	}

	/**
	 * The match buffer is reused between calls and relies on the outer synchronized annotate.
	 */
	final class ChunkSeparator {

		/* Dictionary file to use */
		private static final String ruleFile = "simple.rule.dic";

		private final MatchBuffer mb;
		private Dictionary breakRule;
		
		ChunkSeparator() {
			this.mb = new MatchBuffer();
			try (InputStream ins = ChunkSeparator.class.getResourceAsStream(ruleFile)) {
				this.breakRule = new Dictionary(ins, 0);
			}
			catch(DLTException ex) {
				// Without a rule dictionary, every break falls at the clamped start position.
				this.breakRule = null;
			}
			catch(IOException ex) {
				// Only closing the stream failed, so the rules read stay in use.
			}
		}
		
		/*
		 * finds the best breaking point for the given source 'src' starting from
		 * 'start' pos
		 */
		int getBestBreakPoint(CharacterIterator itr, int start, int range) {

			/* last breaking position */
			int lastBk; 
			/* selected break position */
			int bk;
			
			int endp = itr.getEndIndex();
			bk = start > endp ? endp : start;
			/* rule breaks point not set, shortest path returns */
			if (this.breakRule == null) return bk;

			// The search window is [start, min(start + range, text end)].
			final int end = (start + range) > endp ? endp : (start + range);

			lastBk = end;
			/* initialize src position in the rule dictionary */
			itr.setIndex(bk);
			this.mb.clear();
			int pos = start;
			while (pos < end && breakRule.lookupLongest(itr, this.mb)) {
				/* get the matching gloss position */
				TokenClassGloss tcg = (TokenClassGloss) mb.gloss[0].getFirst().getGloss();
				int tcpos = tcg.getMatchEnd(pos, mb.index[0]);
				/* current token position is not valid, return last successful breaking position */
				if (tcpos <= bk || tcpos > end) break;
				/* set last breaking position with current */
				bk = tcpos;
				// A gloss with flag 32 is accepted at once. Flag 16 is remembered as the preferred
				// fallback.
				if (tcg.is(32)) return bk;
				if (tcg.is(16)) {
					lastBk = bk;
				}
				// The next lookup begins at the accepted break.
				itr.setIndex(bk);
				pos = itr.getIndex();
			}

			/*
			 * use the best break possible, in case we cannot get a break with high
			 * priority the bk variable is already set for the last breaking point
			 */
			return lastBk < end ? lastBk : bk;
		}
	}
}
