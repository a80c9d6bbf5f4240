/*
 * Checks the engine manager's singleton against the three engines that the test bundle
 * contributes. It covers which engines getEngines returns for a locale, with and without content
 * types, how the capability check combines language and type, and how engines are built lazily and
 * kept. Engines are looked up by id through getAllEngines, whose order the first assertion fixes.
 */
package com.ibm.langware.annotation.uima.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.langware.annotation.uima.Equinox;
import com.ibm.langware.annotation.uima.internal.UIMAEngineManager.UIMAEngine;
import com.ibm.rcp.content.ContentType;
import com.ibm.rcp.content.IContentType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class UIMAEngineManagerTest {

	/**
	 * Obtained only after Equinox has started, because the engines come from the installed
	 * bundles.
	 */
	private static UIMAEngineManager manager;

	@BeforeAll
	public static void startPlatform() throws Exception {
		Equinox.start();
		manager = UIMAEngineManager.getInstance();
	}

	private static List<String> ids(List<UIMAEngine> engines) {
		List<String> res = new ArrayList<String>();
		for (UIMAEngine e : engines) res.add(e.id);
		return res;
	}

	/**
	 * Null when no engine has this id.
	 */
	private static UIMAEngine engine(String id) {
		for (UIMAEngine e : manager.getAllEngines()) {
			if (e.id.equals(id)) return e;
		}
		return null;
	}

	private static IContentType[] type(String id) {
		return new IContentType[] { new ContentType(id, id) };
	}

	@Test
	public void selectsEnginesByLocaleAndContentTypes() {
		// A locale alone drops people for fr-FR and french for en-US. test.Token narrows the
		// result to tokens, while Person, an alias, selects the same engines as test.person_name,
		// tokens included.
		assertEquals(List.of("test.people", "test.tokens", "test.french"), ids(manager.getAllEngines()));
		assertEquals(List.of("test.people", "test.tokens"), ids(manager.getEngines("en-US")));
		assertEquals(List.of("test.tokens", "test.french"), ids(manager.getEngines("fr-FR")));
		assertEquals(List.of("test.people", "test.tokens"), ids(manager.getEngines("en-US", type("Person"))));
		assertEquals(List.of("test.people", "test.tokens"), ids(manager.getEngines("en-US", type("test.person_name"))));
		assertEquals(List.of("test.tokens"), ids(manager.getEngines("en-US", type("test.Token"))));
		assertEquals(List.of("test.tokens", "test.french"), ids(manager.getEngines("fr-FR", type("Person"))));
	}

	@Test
	public void capabilityMustAcceptBothLocaleAndType() {
		UIMAEngine people = engine("test.people");
		// Both parts must pass: the bare language EN is accepted, fr-FR is refused, and en-US is
		// refused for a type that the capability doesn't list.
		assertTrue(people.isSupportedCapability("EN", "test.person_name"));
		assertFalse(people.isSupportedCapability("fr-FR", "test.person_name"));
		assertFalse(people.isSupportedCapability("en-US", "test.Token"));
		assertTrue(engine("test.french").isSupportedCapability("fr-FR", "test.Token"));
		// de-DE, a locale used nowhere else, still passes for tokens.
		assertTrue(engine("test.tokens").isSupportedCapability("de-DE", "test.Token"));
	}

	@Test
	public void buildsEachEngineOnceFromItsComponentOrBuilder() {
		UIMAEngine people = engine("test.people");
		// people is built through TestBuilder, which sets Pattern, while tokens is built from its
		// component alone and has no Pattern.
		assertNotNull(people.getAnalysisEngine().getConfigParameterValue("Pattern"));
		// Repeated calls return the same engine and the same CAS, so each is built once and then
		// kept.
		assertSame(people.getAnalysisEngine(), people.getAnalysisEngine());
		assertSame(people.getCAS(), people.getCAS());
		assertNull(engine("test.tokens").getAnalysisEngine().getConfigParameterValue("Pattern"));
		// french yields neither an engine nor a CAS, yet getEngines still lists and selects it.
		assertNull(engine("test.french").getAnalysisEngine());
		assertNull(engine("test.french").getCAS());
	}
}
