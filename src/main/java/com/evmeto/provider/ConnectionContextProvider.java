/*
 * Reads connectionContext.xml from the class path on the first get and caches the result for later
 * calls. refresh reloads it on demand; a failed read only logs an error and keeps the earlier
 * value, which is null before any read has succeeded.
 */
package com.evmeto.provider;

import com.evmeto.model.ConnectionContext;
import com.google.inject.Provider;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionContextProvider implements Provider<ConnectionContext> {

	private final Log log = LogFactory.getLog(getClass());
	private final String PATH = "connectionContext.xml";
	private ConnectionContext connectionContext = null;

	@Override
	public ConnectionContext get() {
		if (connectionContext == null) {
			refresh();
		}
		return connectionContext;
	}

	public void refresh() {
		log.debug("Load and deserialize the connection context from the class path under: " + PATH);
		try {
			// Decodes with the platform default charset, so the file's encoding must match it.
			connectionContext = ConnectionContext.fromXml(IOUtils.toString(getClass().getClassLoader().getResource(PATH), Charset.defaultCharset()));
		} catch (IOException e) {
			log.error("Unable to load the connection context file from class path under: " + PATH + " due to IOException: " + e.getMessage());
		}
	}

}
