/*
 * Merges translations from a changing set of translation services into one result per call. The
 * OSGi runtime adds and removes services through bind and unbind. Every translate overload ends in
 * the scope, language and key-list version. That version takes a scoped copy of the set and asks
 * each service in turn only for the keys still untranslated, so which service supplies a key
 * depends on the set's iteration order.
 */
package com.welvera.osgi.fw.services.translation.impl;

import com.welvera.osgi.fw.services.translation.TranslationManager;
import com.welvera.osgi.fw.services.translation.TranslationService;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Translation Manager implementation. A {@link TranslationManager} is
 * delegating to all registered (by the OSGi-Server) {@link TranslationService}
 * in order to delegate the {@link TranslationManager} {@link #translate(String, List)}
 * and {@link #translate(String, String)} method. It is merging the result 
 * and returning the {@link Map} of translated keys and its resources 
 * to the caller.
 * 
 */
@Component(immediate = false)
@Service(TranslationManager.class)
public class TranslationManagerImpl implements TranslationManager {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Synchronized because the dynamic reference policy lets bind and unbind run while
	 * translations are in progress.
	 */
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, bind = "bind", unbind = "unbind", referenceInterface = TranslationService.class, policy = ReferencePolicy.DYNAMIC)
	private Set<TranslationService> translationServices = Collections
			.synchronizedSet(new HashSet<TranslationService>());

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String translate(String language, String key) {
		// A null scope makes the lookup consult every bound service.
		return translate(null, language, key);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, String> translate(String language, List<String> keys) {
		return translate(null, language, keys);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String translate(String scope, String language, String key) {
		// Stays null when no service translates the key.
		String translated = null;

		if (key == null) {
			logger
					.error("TranslationManagerImpl: the key parameter can not be null.");
			throw new InvalidParameterException(
					"TranslationManagerImpl: the key parameter can not be null.");
		}

		List<String> keys = new ArrayList<String>(1);
		keys.add(key);
		Map<String, String> res = translate(scope, language, keys);

		if (!res.isEmpty()) {
			// Takes the first value the result map yields; the request contained only this one
			// key.
			translated = res.values().iterator().next();
		}
		return translated;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, String> translate(String scope, String language,
			List<String> keys) {
		if (language == null) {
			logger
					.error("TranslationManagerImpl: the language parameter can not be null.");
			throw new InvalidParameterException(
					"TranslationManagerImpl: the language parameter can not be null.");
		}
		if (keys == null) {
			logger
					.error("TranslationManagerImpl: the keys parameter can not be null.");
			throw new InvalidParameterException(
					"TranslationManagerImpl: the keys parameter can not be null.");
		}

		logger.debug(
				"TranslationManagerImpl: translate scope:{}, language:{}, keys:{}", new String[] {
				scope, language, String.valueOf(keys.size())});

		// Copied so removing answered keys leaves the caller's list untouched; remove(Object)
		// drops one occurrence, so a key listed twice stays pending after its first answer and the
		// loop goes on to the next service.
		List<String> internalKeys = new ArrayList<String>(keys);
		List<TranslationService> filteredTranslationServices = getTranslationServicesByScope(scope);

		Map<String, String> translatedResources = new HashMap<String, String>(
				keys.size());

		for (TranslationService translationService : filteredTranslationServices) {
			Map<String, String> translatedResourcesTmp = translationService
					.translate(language, internalKeys);
			for (String key : translatedResourcesTmp.keySet()) {
				// Shrinks the request for the next service: for keys [a, b, c], if the first
				// service answers a and c, the second is asked only for [b].
				internalKeys.remove(key);
			}
			translatedResources.putAll(translatedResourcesTmp);
			// Stops once every key is answered; an empty key list still reaches the first service
			// once, because this check follows the call.
			if (internalKeys.isEmpty()) {
				break;
			}
		}

		// Keys no service could translate are absent from the map rather than mapped to null.
		return translatedResources;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getScope() {
		// The manager reports the wildcard scope, but its own filtering treats "*" as an ordinary
		// value that matches only services whose scope is exactly "*".
		return "*";
	}

	private List<TranslationService> getTranslationServicesByScope(String scope) {
		logger
				.debug(
						"TranslationManager: getTranslationServicesByScope called for scope {}.", scope);

		// A null or empty scope selects every bound service; the copy means later bind or unbind
		// calls do not change the list being iterated.
		if (scope == null || scope.isEmpty()) {
			return new ArrayList<TranslationService>(translationServices);
		}

		List<TranslationService> filteredTranslationServices = new ArrayList<TranslationService>();
		for (TranslationService translationService : new ArrayList<TranslationService>(translationServices)) {
			// Exact, case-sensitive match; a service whose getScope returns null causes a
			// NullPointerException here.
			if (translationService.getScope().equals(scope)) {
				filteredTranslationServices.add(translationService);
			}
		}
		return filteredTranslationServices;
	}

	/**
	 * Binds an OSGi-started component with {@link TranslationService} type
	 * and registers it into the {@link TranslationManager}.
	 * 
	 * @param translationService
	 *            the service to bind
	 */
	protected void bind(TranslationService translationService) {
		logger.debug(
				"A new translationService service has been bound: {}, hashcode: {}",
				new Object[] {translationService.getClass(),
				translationService.hashCode()});
		// Binding the same service instance twice leaves a single entry, since the collection is a
		// set.
		translationServices.add(translationService);
	}

	/**
	 * Removes an unbound or stopped OSGi-started component with
	 * {@link TranslationService} type from the
	 * {@link TranslationManager}.
	 * 
	 * @param translationService
	 *            the service to unbind
	 */
	protected void unbind(TranslationService translationService) {
		logger.debug(
				"A new configurable service has been unbound: {}, hashCode: {}",
				new Object[] {translationService.getClass(),
				translationService.hashCode()});
		// Unbinding a service that was never bound leaves the set unchanged.
		translationServices.remove(translationService);
	}

}
