/*
 * Keeps a singleton table of AssetMapping values keyed by string and persists it as XML in
 * assetMap.xml, under a data directory taken from the injected ConnectionContext or ./data/ when
 * that is null. The constructor calls load once, and save writes the whole table back. The other
 * methods delegate to the Hashtable, so null keys or values throw NullPointerException.
 */
package com.evmeto.model;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Singleton
public class AssetMap {

	private static final String DEFAULT_DATA_DIR = "./data/";
	private final Log log = LogFactory.getLog(this.getClass());
	
	private final ConnectionContext context;
	/**
	 * load replaces this reference instead of filling the table in place, so views returned
	 * earlier by keys or values keep showing the old table.
	 */
	private Hashtable<String, AssetMapping> mappings = new Hashtable<String, AssetMapping>();

	@Inject
	public AssetMap(ConnectionContext context) {
		this.context = context;
		try {
			// Failures are logged rather than thrown, so injection still succeeds and the table
			// stays empty.
			load();
		} catch (Exception e) {
			log.error("Make sure the AssetMap.xml exists in the data directory.", e);
		}
	}

	public void load() throws IOException {
		String path = null;
		if (context != null && context.getXmlDataDirectory() != null) {
			path = context.getXmlDataDirectory();
		}
		else {
			log.error("Unable to load the connection context. Make sure the " +
					"connectionContext.xml file is on the classpath. Using the " +
					"default data directory: " + DEFAULT_DATA_DIR);
			path = DEFAULT_DATA_DIR;
		}
		// The directory and file name are joined by plain concatenation, so the directory must end
		// with a separator; for example "./data/" gives "./data/assetMap.xml".
		path += "assetMap.xml";
		log.debug("Load the mappings xml from: " + path);
		String xml = FileUtils.readFileToString(new File(path));
	
		log.debug("Clear the mappings and load in (deserialize) the new ones.");
		// The file is read before clearing, so a missing file leaves the current mappings intact;
		// if parsing then fails, the table is left cleared.
		clear();
		mappings = (Hashtable<String, AssetMapping>) getXStream().fromXML(xml);
	}
	
	public void save() throws IOException {
		String path = null;
		if (context != null && context.getXmlDataDirectory() != null) {
			path = context.getXmlDataDirectory();
		}
		else {
			log.error("Unable to load the connection context. Make sure the " +
					"connectionContext.xml file is on the classpath. Using the " +
					"default data directory: " + DEFAULT_DATA_DIR);
			path = DEFAULT_DATA_DIR;
		}
		path += "assetMap.xml";
		log.debug("Serialize the mappings to xml.");
		String xml = getXStream().toXML(mappings);
		
		log.debug("Save the mappings xml to: " + path);
		FileUtils.writeStringToFile(new File(path), xml);
	}

	private XStream getXStream() {
		XStream xstream = new XStream();
		// These aliases name the root element "mappings" and each entry "mapping". load and save
		// share this setup, so changing it stops existing files from being read.
		xstream.alias("mappings", Hashtable.class);
		xstream.alias("mapping", AssetMapping.class);
		xstream.allowTypes(new Class[] {AssetMapping.class});
		return xstream;
	}

	public void clear() {
		mappings.clear();
	}

	public boolean containsKey(String key) {
		return mappings.containsKey(key);
	}

	public boolean containsValue(AssetMapping value) {
		return mappings.containsValue(value);
	}

	public AssetMapping get(String key) {
		return mappings.get(key);
	}

	public boolean isEmpty() {
		return mappings.isEmpty();
	}

	public Collection<String> keys() {
		return mappings.keySet();
	}

	public Collection<AssetMapping> values() {
		return mappings.values();
	}

	public AssetMapping put(String key, AssetMapping value) {
		return mappings.put(key, value);
	}

	public void putAll(Map<? extends String, ? extends AssetMapping> t) {
		mappings.putAll(t);
	}

	public AssetMapping remove(String key) {
		return mappings.remove(key);
	}

	public int size() {
		return mappings.size();
	}

}
