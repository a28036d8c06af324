package com.evmeto.stubs;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;

/**
 * Stand-in for a JMS broker: Artemis's EmbeddedActiveMQ with no persistence and security off,
 * accepting on 127.0.0.1.
 */
public class JmsStub {

	public static EmbeddedActiveMQ start(int port) throws Exception {
		EmbeddedActiveMQ broker = new EmbeddedActiveMQ();
		broker.setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false)
				.addAcceptorConfiguration("tcp", "tcp://127.0.0.1:" + port));
		return broker.start();
	}

}
