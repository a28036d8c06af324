/*
 * Lazily loads a LanguageMap from an XML class path resource and caches it as a Guice provider;
 * get() loads only when nothing is cached, while refresh() always replaces the cached map.
 */
package com.evmeto.provider;

import com.evmeto.model.LanguageMap;
import com.google.inject.Provider;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Load and deserialize the stored language map. Provide also a refresh() method to load the language map after modification
 *
 */
public class LanguageMapProvider implements Provider<LanguageMap> {

	private final Log log = LogFactory.getLog(getClass());
	private final String PATH = "accounts/languageMap.xml";
	private LanguageMap languageMap = null;
	
	@Override
	public LanguageMap get() {
		// Null means nothing has loaded yet, so get() returns null until one load succeeds.
		if (languageMap == null) {
			refresh();
		}
		return languageMap;
	}

	public void refresh() {
		log.debug("Load and deserialize the language map from the class path under: " + PATH);
		try {
			// The whole resource is read into a String with the platform default charset before
			// parsing.
			languageMap = LanguageMap.fromXml(IOUtils.toString(getClass().getClassLoader().getResource(PATH), Charset.defaultCharset()));
		} catch (IOException e) {
			// Errors are logged and swallowed, leaving the previous map in place.
			log.error("Unable to load the language map file from class path under: " + PATH + " due to IOException: " + e.getMessage());
		}
	}

}
