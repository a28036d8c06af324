/*
 * Keeps a string-keyed table of ProjectMapping objects and reads and writes it as projectMap.xml
 * in a data directory. The directory comes from the injected ConnectionContext, or from a fixed
 * fallback when that is null or has no directory. The constructor loads the file at once and logs
 * any failure, leaving the table empty. The remaining methods act directly on the current table.
 */
package com.evmeto.model;

import com.google.inject.Inject;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectMap {

	/**
	 * The trailing slash matters because the file name is appended by plain concatenation; the
	 * path is relative to the working directory.
	 */
	private static final String DEFAULT_DATA_DIR = "./data/";

	private final Log log = LogFactory.getLog(getClass());

	private final ConnectionContext context;

	private Hashtable<String, ProjectMapping> mappings = new Hashtable<String, ProjectMapping>();

	@Inject
	public ProjectMap(ConnectionContext context) {
		this.context = context;
		try {
			// Catching here lets construction succeed even when the file is missing or unreadable.
			load();
		} catch (Exception e) {
			log.error("Make sure the projectMap.xml exists in the data directory.", e);
		}
	}
	
	public void load() throws IOException {
		String path = null;
		if (context != null && context.getXmlDataDirectory() != null) {
			path = context.getXmlDataDirectory();
		} else {
			log.error("Unable to load the connection context. Make sure the connectionContext.xml file is on the classpath. Using the default data directory: " + DEFAULT_DATA_DIR);
			path = DEFAULT_DATA_DIR;
		}
		// The configured directory must end with a separator: "/srv/data" would give
		// "/srv/dataprojectMap.xml".
		path = path + "projectMap.xml";
		log.debug("Load the mappings xml from: " + path);
		String xml = FileUtils.readFileToString(new File(path));
		log.debug("Clear the mappings and load in (deserialize) the new ones.");
		clear();
		// Views obtained earlier from keys() or values() belong to the old table, which clear()
		// has just emptied.
		mappings = (Hashtable<String,ProjectMapping>) getXStream().fromXML(xml);
	}
	
	public void save() throws IOException {
		String path = null;
		if (context != null && context.getXmlDataDirectory() != null) {
			path = context.getXmlDataDirectory();
		} else {
			log.error("Unable to load the connection context. Make sure the connectionContext.xml file is on the classpath. Using the default data directory: " + DEFAULT_DATA_DIR);
			path = DEFAULT_DATA_DIR;
		}
		path = path + "projectMap.xml";
		log.debug("Serialize the mappings to xml.");
		String xml = getXStream().toXML(mappings);
		log.debug("Save the mappings xml to: " + path);
		FileUtils.writeStringToFile(new File(path), xml);
	}

	// Maps the xml element names used in projectMap.xml to their classes.
	private XStream getXStream() {
		XStream xstream = new XStream();
		xstream.alias("mappings", Hashtable.class);
		xstream.alias("mapping", ProjectMapping.class);
		// Declares ProjectMapping as a type XStream may create when reading the XML.
		xstream.allowTypes(new Class[] {ProjectMapping.class});
		return xstream;
	}

	public void clear() {
		mappings.clear();
	}

	public boolean containsKey(String key) {
		return mappings.containsKey(key);
	}

	public boolean containsValue(ProjectMapping value) {
		return mappings.containsValue(value);
	}

	public ProjectMapping get(String key) {
		return mappings.get(key);
	}

	public boolean isEmpty() {
		return mappings.isEmpty();
	}

	/**
	 * Returns a live view, so removals through it change the table.
	 */
	public Collection<String> keys() {
		return mappings.keySet();
	}
	
	public Collection<ProjectMapping> values() {
		return mappings.values();
	}
	
	public ProjectMapping put(String key, ProjectMapping value) {
		return mappings.put(key, value);
	}

	public void putAll(Map<? extends String, ? extends ProjectMapping> t) {
		mappings.putAll(t);
	}

	public ProjectMapping remove(String key) {
		return mappings.remove(key);
	}

	public int size() {
		return mappings.size();
	}


}
