/*
 * TranslationManagerImpl is checked against two recording stubs: common holds a and c, menu holds
 * b and c, so c is known to both. Every stub call is appended to lists shared by the test
 * instance, which shows which service was asked and for what. Answers carry the language as a
 * prefix, as en:A. JUnit builds a fresh instance per test, so the manager, stubs and records start
 * empty.
 */
package com.welvera.osgi.fw.services.translation.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.welvera.osgi.fw.services.translation.TranslationService;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class TranslationManagerImplTest {

	/**
	 * askedServices.get(i) is the stub that received requests.get(i).
	 */
	private final List<MapTranslationService> askedServices = new ArrayList<MapTranslationService>();
	private final List<List<String>> requests = new ArrayList<List<String>>();

	/** Answers the keys it holds and records what it was asked for. */
	class MapTranslationService implements TranslationService {
		final String scope;
		final Map<String, String> texts = new HashMap<String, String>();

		/**
		 * Arguments alternate key and text. An odd count reads past the array and throws.
		 */
		MapTranslationService(String scope, String... keyTextPairs) {
			this.scope = scope;
			for (int i = 0; i < keyTextPairs.length; i += 2) {
				texts.put(keyTextPairs[i], keyTextPairs[i + 1]);
			}
		}

		public Map<String, String> translate(String language, List<String> keys) {
			askedServices.add(this);
			// The keys are copied so the record holds what was asked at call time.
			requests.add(new ArrayList<String>(keys));
			Map<String, String> result = new HashMap<String, String>();
			for (String key : keys) {
				if (texts.containsKey(key)) {
					result.put(key, language + ":" + texts.get(key));
				}
			}
			return result;
		}

		public String getScope() {
			return scope;
		}
	}

	private final TranslationManagerImpl manager = new TranslationManagerImpl();
	private final MapTranslationService common = new MapTranslationService("common", "a", "A", "c", "C");
	private final MapTranslationService menu = new MapTranslationService("menu", "b", "B", "c", "menu C");

	@Before
	public void bindServices() {
		manager.bind(common);
		manager.bind(menu);
	}

	@Test
	public void mergesKeysAcrossServicesAskingLaterOnesOnlyForMissingKeys() {
		Map<String, String> result = manager.translate("en", Arrays.asList("a", "b", "c", "x"));

		assertEquals(3, result.size());
		assertEquals("en:A", result.get("a"));
		assertEquals("en:B", result.get("b"));
		// The test does not fix which service is asked first, so it derives the second request
		// from the first. If common is first, the second request is [b, x] and c is en:C. If menu
		// is first, it is [a, x] and c is en:menu C.
		MapTranslationService first = askedServices.get(0);
		List<String> missing = new ArrayList<String>(Arrays.asList("a", "b", "c", "x"));
		missing.removeAll(first.texts.keySet());
		assertEquals(Arrays.asList(Arrays.asList("a", "b", "c", "x"), missing), requests);
		assertEquals("en:" + first.texts.get("c"), result.get("c"));
	}

	@Test
	public void translatesOneKey() {
		assertEquals("de:A", manager.translate("de", "a"));
		assertNull(manager.translate("de", "x"));
	}

	@Test
	public void scopedTranslationAsksOnlyServicesOfThatExactScope() {
		// Only menu is asked, so a is dropped and c takes menu's text. Scope matching is
		// case-sensitive, so Menu finds nothing.
		assertEquals(Collections.singletonMap("c", "en:menu C"),
				manager.translate("menu", "en", Arrays.asList("a", "c")));
		assertEquals("en:C", manager.translate("common", "en", "c"));
		assertNull(manager.translate("Menu", "en", "b"));
	}

	@Test
	public void scopedTranslationSurvivesABindWhileScopesAreRead() {
		// Two of them, so a bind always happens before the set's last element is reached.
		for (int i = 0; i < 2; i++) {
			// Each getScope call binds another service while the manager reads scopes. The test
			// passes only if that neither throws nor loses the answer B.
			manager.bind(new MapTranslationService("menu", "b", "B") {
				public String getScope() {
					manager.bind(new MapTranslationService("late"));
					return scope;
				}
			});
		}

		assertEquals("en:B", manager.translate("menu", "en", "b"));
	}

	@Test
	public void reportsTheWildcardScope() {
		assertEquals("*", manager.getScope());
	}

	@Test
	public void unboundServiceIsNoLongerAsked() {
		// b is held only by menu, while c is still answered by common.
		manager.unbind(menu);

		assertNull(manager.translate("en", "b"));
		assertEquals("en:C", manager.translate("en", "c"));
	}

	@Test
	public void refusesNullParameters() {
		// The empty catch blocks are the expected outcome.
		String[][] cases = { {null, "a"}, {"en", null} };
		for (String[] languageAndKey : cases) {
			try {
				manager.translate(languageAndKey[0], languageAndKey[1]);
				fail("no exception for " + Arrays.toString(languageAndKey));
			} catch (InvalidParameterException expected) {
			}
		}
		try {
			// The cast selects the list overload; a bare null would be ambiguous with the String
			// form.
			manager.translate("en", (List<String>) null);
			fail("no exception for a null key list");
		} catch (InvalidParameterException expected) {
		}
	}
}
