package com.evmeto.model;

import com.evmeto.provider.LanguageMapProvider;
import com.google.inject.ProvidedBy;
import com.thoughtworks.xstream.XStream;

import java.util.Map;

/**
 * Maps a language code to the code used in its place, read from accounts/languageMap.xml.
 */
@ProvidedBy(LanguageMapProvider.class)
public class LanguageMap {

	private Map<String, String> languages;

	public static LanguageMap fromXml(String xml) {
		XStream xstream = new XStream();
		xstream.alias("languageMap", LanguageMap.class);
		xstream.allowTypes(new Class[] {LanguageMap.class});
		return (LanguageMap) xstream.fromXML(xml);
	}

	/**
	 * Returns null for a code that the map does not hold.
	 */
	public String get(String languageCode) {
		return languages.get(languageCode);
	}

}
