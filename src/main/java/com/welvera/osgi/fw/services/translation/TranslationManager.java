package com.welvera.osgi.fw.services.translation;

import java.util.List;
import java.util.Map;

/**
 * Merges the answers of all registered {@link TranslationService}s.
 */
public interface TranslationManager extends TranslationService {

	/**
	 * @return the key translated into the language, or null when no service knows it
	 */
	String translate(String language, String key);

	/**
	 * Like {@link #translate(String, String)}, asking only the services of the
	 * scope; a null or empty scope asks all.
	 */
	String translate(String scope, String language, String key);

	/**
	 * Like {@link #translate(String, List)}, asking only the services of the
	 * scope; a null or empty scope asks all.
	 */
	Map<String, String> translate(String scope, String language,
			List<String> keys);
}
