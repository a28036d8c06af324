/*
 * Lazily loads a LanguageList from an XML resource on the class path and caches it for Guice
 * injection; get() calls refresh() only while nothing is cached, and refresh() reloads on demand.
 */
package com.evmeto.provider;

import com.evmeto.model.LanguageList;
import com.google.inject.Provider;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LanguageListProvider implements Provider<LanguageList> {

	private final Log log = LogFactory.getLog(getClass());
	private final String PATH = "languageList.xml";
	private LanguageList languageList = null;
	
	@Override
	public LanguageList get() {
		// A failed load leaves the field null, so each later get() tries again.
		if (languageList == null) {
			refresh();
		}
		return languageList;
	}

	public void refresh() {
		log.debug("Load and deserialize the language list from the class path under: " + PATH);
		try {
			languageList = LanguageList.fromXml(IOUtils.toString(getClass().getClassLoader().getResource(PATH), Charset.defaultCharset()));
		} catch (IOException e) {
			// The exception is logged, not thrown, so any earlier list stays cached.
			log.error("Unable to load the language list file from class path under: " + PATH + " due to IOException: " + e.getMessage());
		}
	}

}
