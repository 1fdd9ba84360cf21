/*
 * Does the host's part for the translation bundle: starts Apache Felix with Felix SCR, registers one
 * TranslationService for each properties file named on the command line, as other bundles would, and
 * answers the requests read from standard input, one a line: SCOPE LANGUAGE KEY... or remove SCOPE.
 */
import com.welvera.osgi.fw.services.translation.TranslationManager;
import com.welvera.osgi.fw.services.translation.TranslationService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.util.tracker.ServiceTracker;

public class Example {

	/**
	 * Felix runs with the system bundle exporting the translation API package at version 1.0.0, so
	 * the installed bundles and this class share one TranslationService type. The cache in
	 * target/felix-cache is wiped on first init. The finally block stops the framework even when
	 * run throws, waiting up to 10000 ms.
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
				"com.welvera.osgi.fw.services.translation;version=1.0.0");
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = new FrameworkFactory().newFramework(config);
		try {
			framework.start();
			run(framework.getBundleContext(), args);
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}

	private static void run(BundleContext context, String[] files) throws Exception {
		// Collects every file in target/bundles and the jars directly in target. Jars named
		// org.apache.felix.framework are skipped because the framework already runs from the class
		// path.
		List<File> jars = new ArrayList<File>(Arrays.asList(new File("target/bundles").listFiles()));
		jars.addAll(Arrays.asList(new File("target").listFiles((dir, name) -> name.endsWith(".jar"))));
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (File jar : jars) {
			if (!jar.getName().startsWith("org.apache.felix.framework")) {
				bundles.add(context.installBundle(jar.toURI().toString()));
			}
		}
		// Starting waits until every bundle is installed, so a bundle can resolve against one
		// listed after it. Fragments, marked by a Fragment-Host header, cannot be started and are
		// left to attach to their host.
		for (Bundle bundle : bundles) {
			if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				bundle.start();
			}
		}

		Map<String, ServiceRegistration<TranslationService>> registrations = new HashMap<String, ServiceRegistration<TranslationService>>();
		for (String file : files) {
			// The scope is the file name without a trailing .properties, so menu.properties gives
			// menu. A UTF-8 Reader is used because Properties.load on a stream assumes ISO-8859-1.
			String scope = new File(file).getName().replaceFirst("\\.properties$", "");
			Properties texts = new Properties();
			try (Reader reader = Files.newBufferedReader(new File(file).toPath(), StandardCharsets.UTF_8)) {
				texts.load(reader);
			}
			registrations.put(scope, context.registerService(TranslationService.class,
					new PropertiesTranslationService(scope, texts), null));
		}

		// SCR may publish the manager after start returns. waitForService gives null after 10000
		// ms, which ends the run.
		ServiceTracker<TranslationManager, TranslationManager> tracker = new ServiceTracker<TranslationManager, TranslationManager>(
				context, TranslationManager.class, null);
		tracker.open();
		TranslationManager manager = tracker.waitForService(10000);
		if (manager == null) {
			throw new IllegalStateException("SCR published no TranslationManager");
		}
		System.out.println("manager scope: " + manager.getScope());

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		// With "menu en a b", only scope menu is asked for a and b, and a map is printed. With "-
		// en a", the scope is null and one key prints a single string or null. An empty line, an
		// unknown scope to remove, or a refused null all throw, and the catch prints the exception
		// so the loop continues.
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			try {
				if (words[0].equals("remove")) {
					registrations.remove(words[1]).unregister();
					System.out.println("removed " + words[1]);
					continue;
				}
				String scope = words[0].equals("-") ? null : words[0];
				String language = words[1].equals("null") ? null : words[1];
				// A line with two words gives an empty key list, which takes the list overload.
				List<String> keys = Arrays.asList(words).subList(2, words.length);
				System.out.println(keys.size() == 1 ? manager.translate(scope, language, keys.get(0))
						: manager.translate(scope, language, keys));
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}

	/** Answers the keys of one properties file, whose lines are language.key=text. */
	private static class PropertiesTranslationService implements TranslationService {
		private final String scope;
		private final Properties texts;

		PropertiesTranslationService(String scope, Properties texts) {
			this.scope = scope;
			this.texts = texts;
		}

		@Override
		public Map<String, String> translate(String language, List<String> keys) {
			Map<String, String> translated = new HashMap<String, String>();
			for (String key : keys) {
				// Language en and key title look up en.title. Keys with no line are left out
				// rather than mapped to null.
				String text = texts.getProperty(language + "." + key);
				if (text != null) {
					translated.put(key, text);
				}
			}
			return translated;
		}

		@Override
		public String getScope() {
			return scope;
		}
	}
}
