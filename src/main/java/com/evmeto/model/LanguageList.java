/*
 * Holds language codes that XStream reads from a languageList element; Guice obtains instances
 * through LanguageListProvider.
 */
package com.evmeto.model;

import com.evmeto.provider.LanguageListProvider;
import com.google.inject.ProvidedBy;
import com.thoughtworks.xstream.XStream;

import java.util.List;

/**
 * The language codes that the platform supports, read from languageList.xml.
 */
@ProvidedBy(LanguageListProvider.class)
public class LanguageList {

	/**
	 * Stays null when the XML has no languages element.
	 */
	private List<String> languages;

	public static LanguageList fromXml(String xml) {
		XStream xstream = new XStream();
		xstream.alias("languageList", LanguageList.class);
		xstream.allowTypes(new Class[] {LanguageList.class});
		return (LanguageList) xstream.fromXML(xml);
	}

	public List<String> getLanguages() {
		return languages;
	}

}
