/*
 * Tests the adapter end to end against the test bundle's engines. It covers content types given by
 * alias or by UIMA id, UIMA features flattened into properties, content types built when none are
 * asked for, empty requests, and cutting long text into chunks where one chunk fails. Each test
 * uses a new adapter. The chunk size is set through a system property only around the call in
 * annotateInChunksOf100.
 */
package com.ibm.langware.annotation.uima;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.langware.annotation.uima.util.UimaLogger;
import com.ibm.rcp.annotation.DocumentContentAnnotation;
import com.ibm.rcp.content.ContentType;
import com.ibm.rcp.content.DocumentContent;
import com.ibm.rcp.content.IContentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class UimaAnnotatorsAdapterTest {

	/**
	 * Two capitalised pairs, Ann Lee at 0 and Bob Ray at 12, match the people engine's pattern,
	 * while "met" does not.
	 */
	private static final String TEXT = "Ann Lee met Bob Ray.";

	private static final String CHUNK_SIZE = "com.ibm.langware.annotation.uima.uimaannotatorsadapter.chunksize";

	@BeforeAll
	public static void startPlatform() throws Exception {
		// Must come before any adapter call, because the engines come from the bundles installed
		// there; later calls in the same JVM do nothing.
		Equinox.start();
	}

	private static IContentType[] types(String... ids) {
		IContentType[] types = new IContentType[ids.length];
		for (int i = 0; i < ids.length; i++) types[i] = new ContentType(ids[i], ids[i]);
		return types;
	}

	/** "offset:content type id:covered text" of each annotation. */
	private static List<String> summary(DocumentContentAnnotation[] annotations) {
		List<String> res = new ArrayList<String>();
		for (DocumentContentAnnotation a : annotations) {
			DocumentContent c = a.getContent();
			// The contents property holds the covered text, and a missing one shows up as "null".
			res.add(a.getOffset() + ":" + c.getContentType().getId() + ":" + c.getProperties().getProperty("contents"));
		}
		return res;
	}

	private static DocumentContentAnnotation[] annotateInChunksOf100(IContentType[] types, String text) {
		System.setProperty(CHUNK_SIZE, "100");
		try {
			return new UimaAnnotatorsAdapter().annotate(types, text);
		} finally {
			// Cleared in finally, so later calls get the default chunk size even when annotate
			// throws.
			System.clearProperty(CHUNK_SIZE);
		}
	}

	@Test
	public void annotatesMappedAliasWithAllKindsOfFeatures() {
		IContentType[] person = types("Person");
		DocumentContentAnnotation[] res = new UimaAnnotatorsAdapter().annotate(person, TEXT);

		// Offsets are match starts in TEXT, and only person names come out under the alias Person.
		assertEquals(List.of("0:Person:Ann Lee", "12:Person:Bob Ray"), summary(res));
		Properties props = res[1].getContent().getProperties();
		assertEquals("Bob Ray", props.getProperty("Person"));
		assertEquals("Bob", props.getProperty("title"));
		assertEquals("Ray", props.getProperty("address.city"));
		assertEquals("Bob", props.getProperty("keywords[0]"));
		assertEquals("Ray", props.getProperty("keywords[1]"));
		assertEquals("Bob", props.getProperty("item[0].label"));
		assertEquals("Ray", props.getProperty("item[1].label"));
		// partners refer to each other: the partner's partner is not entered again
		assertEquals("Ann", props.getProperty("partner.title"));
		assertEquals("Lee", props.getProperty("partner.items[1].name"));
		// The total catches any keys that would appear if the partner cycle were followed further.
		assertEquals(14, props.size());
		// The requested content type object itself receives the labels of the mapped features.
		assertEquals("Name", person[0].getProperties().getProperty("item[].label"));
	}

	@Test
	public void annotatesUimaTypeOnlyWithEnginesWhoseCapabilityAllowsIt() {
		// The people engine makes tokens too, but its capability lists only person names.
		assertEquals(List.of("0:test.Token:Ann", "4:test.Token:Lee", "8:test.Token:met", "12:test.Token:Bob", "16:test.Token:Ray"),
		             summary(new UimaAnnotatorsAdapter().annotate(types("test.Token"), TEXT)));
	}

	@Test
	public void annotatesAllAllowedTypesWithContentTypesBuiltFromThem() {
		// null asks for every type that some engine is allowed to annotate.
		DocumentContentAnnotation[] res = new UimaAnnotatorsAdapter().annotate(null, TEXT);

		// no document annotation (types filter), no tokens of the people engine (capability)
		assertEquals(List.of("0:Person:Ann Lee", "12:Person:Bob Ray", "0:test.Token:Ann", "4:test.Token:Lee",
		                     "8:test.Token:met", "12:test.Token:Bob", "16:test.Token:Ray"), summary(res));
		IContentType person = res[0].getContent().getContentType();
		assertEquals("Person Name", person.getDisplayName());
		Properties props = person.getProperties();
		assertEquals("Person Name", props.getProperty("Person"));
		assertEquals("Title", props.getProperty("title"));
		assertEquals("City", props.getProperty("address.city"));
		assertEquals("Tags", props.getProperty("keywords"));
		assertEquals("Name", props.getProperty("item[].label"));
		assertEquals("Title", props.getProperty("partner.title"));
		assertEquals("Token", res[2].getContent().getContentType().getDisplayName());
	}

	@Test
	public void asksForNothingOrAnnotatesNothing() {
		UimaAnnotatorsAdapter adapter = new UimaAnnotatorsAdapter();
		// Each of these gives an empty array rather than null: no types, null text, empty text and
		// an unknown id.
		assertEquals(0, adapter.annotate(new IContentType[0], TEXT).length);
		assertEquals(0, adapter.annotate(null, null).length);
		assertEquals(0, adapter.annotate(types("Person"), "").length);
		assertEquals(0, adapter.annotate(types("no.such.Type"), TEXT).length);
	}

	@Test
	public void cutsLongTextAfterASentenceEndInTheLastTwentiethOfAChunk() {
		// The window of the first chunk is [95, 100]: a sentence ends at 98 and a word gap at 100.
		String first = "abcd ".repeat(19) + "f. ";
		String text = first + "g h " + TEXT;
		// first is 98 characters, 19 times "abcd " (95) plus "f. ", so the cut after its sentence
		// puts all of first in chunk one and the second annotation at 98.
		DocumentContentAnnotation[] res = annotateInChunksOf100(types("uima.tcas.DocumentAnnotation"), text);

		assertEquals(List.of("0:uima.tcas.DocumentAnnotation:" + first, "98:uima.tcas.DocumentAnnotation:g h " + TEXT), summary(res));
		// The language property carries the locale the chunk was processed with.
		assertEquals("en-us", res[0].getContent().getProperties().getProperty("language"));
	}

	@Test
	public void engineFailingOnAChunkLosesOnlyThatChunk() {
		// Collects the records of the plug-in's package logger during the call; the handler is
		// removed in finally so later tests don't add to this list.
		List<LogRecord> records = new ArrayList<LogRecord>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) { records.add(record); }
			public void flush() { }
			public void close() { }
		};
		Logger logger = Logger.getLogger("com.ibm.langware.annotation.uima");
		logger.addHandler(handler);
		// The prefix is exactly 100 characters and second is 98 (13 plus 17 times 5), so second
		// starts at 100 and the tail "abcd abcd" at 198, matching the offsets asserted below.
		String second = "Ann Lee FAIL " + "abcd ".repeat(17);
		String text = "abcd ".repeat(20) + second + "abcd abcd";
		DocumentContentAnnotation[] res;
		try {
			// Only the second chunk holds FAIL, and the people engine's builder empties FailOn, so
			// that engine still processes this chunk.
			res = annotateInChunksOf100(types("uima.tcas.DocumentAnnotation", "Person"), text);
		} finally {
			logger.removeHandler(handler);
		}

		// Chunks break between words. Both engines give each chunk's document annotation, but the
		// tokens engine fails on the second chunk.
		String doc = ":uima.tcas.DocumentAnnotation:";
		// Chunk two has a single document annotation, the people engine's, and Ann Lee keeps its
		// offset 100 in the whole text rather than 0 in the chunk.
		assertEquals(List.of("0" + doc + "abcd ".repeat(20), "0" + doc + "abcd ".repeat(20), "100" + doc + second,
		                     "100:Person:Ann Lee", "198" + doc + "abcd abcd", "198" + doc + "abcd abcd"), summary(res));
		// The failure is logged once, and the chunks around it are still annotated.
		assertEquals(1, records.size());
		assertEquals(Level.SEVERE, records.get(0).getLevel());
		// The message is the unformatted constant, so both assertions read the same string.
		assertEquals(UimaLogger.SEVERE__error_during_processing, records.get(0).getMessage());
		assertTrue(records.get(0).getMessage().startsWith("An error"));
	}
}
