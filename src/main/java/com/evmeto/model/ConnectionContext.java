/*
 * Holds the folder of the XML data files, which XStream fills from the xmlDataDirectory child of a
 * connectionContext element; Guice obtains instances through ConnectionContextProvider.
 */
package com.evmeto.model;

import com.evmeto.provider.ConnectionContextProvider;
import com.google.inject.ProvidedBy;
import com.thoughtworks.xstream.XStream;

/**
 * Where the XML data files lie, read from connectionContext.xml on the class path.
 */
@ProvidedBy(ConnectionContextProvider.class)
public class ConnectionContext {

	private String xmlDataDirectory;

	public static ConnectionContext fromXml(String xml) {
		XStream xstream = new XStream();
		xstream.alias("connectionContext", ConnectionContext.class);
		// XStream will build only this class from the XML; it refuses other class names.
		xstream.allowTypes(new Class[] {ConnectionContext.class});
		return (ConnectionContext) xstream.fromXML(xml);
	}

	public String getXmlDataDirectory() {
		return xmlDataDirectory;
	}

	public void setXmlDataDirectory(String xmlDataDirectory) {
		this.xmlDataDirectory = xmlDataDirectory;
	}

}
