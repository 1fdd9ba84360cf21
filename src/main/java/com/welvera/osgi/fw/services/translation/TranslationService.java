package com.welvera.osgi.fw.services.translation;

import java.util.List;
import java.util.Map;

/**
 * A source of translated texts within one scope. Other bundles register
 * implementations; the {@link TranslationManager} merges their answers.
 */
public interface TranslationService {

	/**
	 * Translates the keys into the language.
	 * 
	 * @param language
	 *            the language to translate into
	 * @param keys
	 *            the keys to translate
	 * @return the translated texts by key; keys that are not known are absent
	 */
	Map<String, String> translate(String language, List<String> keys);

	/**
	 * @return the scope of this service
	 */
	String getScope();
}
