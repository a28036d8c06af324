/*
 * Each operation opens its own connection, logged in with the account's keys, sends one request to
 * the broker's management address through manage, and closes everything again. addGrant reads the
 * current roles and resends the full list for every permission. listQueues filters on the user
 * that createQueue recorded. forceDeleteQueue destroys a queue even while consumers are attached.
 */
package com.evmeto.queue.service.jms;

import com.evmeto.queue.model.enm.QueuePermission;
import com.evmeto.queue.service.QueueAdminService;
import com.evmeto.queue.service.QueueServiceException;

import jakarta.jms.Message;
import jakarta.jms.QueueConnection;
import jakarta.jms.QueueRequestor;
import jakarta.jms.QueueSession;
import jakarta.jms.Session;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.activemq.artemis.api.core.JsonUtil;
import org.apache.activemq.artemis.api.core.management.ResourceNames;
import org.apache.activemq.artemis.api.jms.management.JMSManagementHelper;
import org.apache.activemq.artemis.core.security.Role;
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.apache.activemq.artemis.json.JsonArray;
import org.apache.activemq.artemis.json.JsonValue;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Queues on the Artemis broker that system property jms.url names, managed through its management
 * queue and logged in with the keys set. A queue's endpoint is its name, and its "user" is the
 * public key that created it.
 */
public class QueueAdminServiceJMS extends QueueAdminService {

	/** The permissions in the order that addSecuritySettings takes their roles. */
	private static final String[] PERMISSIONS = {Role.SEND_PERMISSION, Role.CONSUME_PERMISSION,
			Role.CREATE_DURABLE_QUEUE_PERMISSION, Role.DELETE_DURABLE_QUEUE_PERMISSION,
			Role.CREATE_NONDURABLE_QUEUE_PERMISSION, Role.DELETE_NONDURABLE_QUEUE_PERMISSION,
			Role.MANAGE_PERMISSION, Role.BROWSE_PERMISSION, Role.CREATE_ADDRESS_PERMISSION,
			Role.DELETE_ADDRESS_PERMISSION, Role.VIEW_PERMISSION, Role.EDIT_PERMISSION};

	private final Log log = LogFactory.getLog(getClass());

	/**
	 * Invokes the operation on the broker and returns its result.
	 */
	private Object manage(String operation, Object... params) throws QueueServiceException {
		// jms.url is read on every call, so a property changed between calls takes effect at once;
		// when unset, the local default port is used.
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(System.getProperty("jms.url", "tcp://localhost:61616"));
		try (factory; QueueConnection connection = factory.createQueueConnection(publicKey, privateKey)) {
			QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			// The requestor sends to the management address and waits for the reply on a temporary
			// queue it creates; that queue is the one listQueues leaves out.
			QueueRequestor requestor = new QueueRequestor(session, session.createQueue("activemq.management"));
			// The connection has to be started before the request, or the reply is never delivered
			// and request keeps waiting.
			connection.start();
			Message request = session.createMessage();
			JMSManagementHelper.putOperationInvocation(request, ResourceNames.BROKER, operation, params);
			Message reply = requestor.request(request);
			if (!JMSManagementHelper.hasOperationSucceeded(reply))
				throw new QueueServiceException("The broker refused " + operation + ": " + JMSManagementHelper.getResult(reply));
			return JMSManagementHelper.getResult(reply);
		} catch (QueueServiceException e) {
			// Passed on unchanged so the broker's refusal is not rewrapped as a JMS failure by the
			// catch below.
			throw e;
		} catch (Exception e) {
			throw new QueueServiceException("JMS failure: " + e.getMessage());
		}
	}

	@Override
	public String createQueue(String name) throws QueueServiceException {
		log.debug("Create the JMS queue: " + name);
		// For name q1 and key k1 this gives a JSON object with name and address q1, routing-type
		// ANYCAST and user k1; Map.of rejects nulls, so a null name or key throws before any
		// request is sent.
		String configuration = JsonUtil.toJsonObject(Map.of("name", name, "address", name,
				"routing-type", "ANYCAST", "user", publicKey)).toString();
		// The true flag tells the broker to ignore a queue that already exists.
		manage("createQueue", configuration, true);
		return name;
	}

	/**
	 * Adds the email as a role to the queue's security settings, keeping the roles already there.
	 */
	@Override
	public void addGrant(String endpoint, String email, QueuePermission permission) throws QueueServiceException {
		// The current roles come first because the new settings are built from them, which is how
		// every earlier role keeps its permissions.
		JsonArray current = JsonUtil.readJsonArray((String) manage("getRolesAsJSON", endpoint));
		Object[] params = new Object[PERMISSIONS.length + 1];
		params[0] = endpoint;
		for (int i = 0; i < PERMISSIONS.length; i++) {
			Set<String> names = new LinkedHashSet<String>();
			for (JsonValue value : current)
				if (value.asJsonObject().getBoolean(PERMISSIONS[i], false))
					names.add(value.asJsonObject().getString("name"));
			// Example: a SendMessage grant to e adds e to the send list only and copies the other
			// eleven lists as read; FullControl adds e to all twelve. The set drops e when it is
			// already there.
			if (permission == QueuePermission.FullControl || PERMISSIONS[i].equals(Role.SEND_PERMISSION))
				names.add(email);
			params[i + 1] = String.join(",", names);
		}
		manage("addSecuritySettings", params);
	}

	@Override
	public List<String> listQueues() throws QueueServiceException {
		String filter = JsonUtil.toJsonObject(Map.of("field", "user", "operation", "EQUALS", "value", publicKey)).toString();
		// Page 1 with page size Integer.MAX_VALUE returns every match in one reply.
		String found = (String) manage("listQueues", filter, 1, Integer.MAX_VALUE);
		List<String> queues = new ArrayList<String>();
		for (JsonValue queue : JsonUtil.readJsonObject(found).getJsonArray("data"))
			// The temporary queue that carries this request's reply is left out.
			if (queue.asJsonObject().getString("temporary").equals("false"))
				queues.add(queue.asJsonObject().getString("name"));
		return queues;
	}

	@Override
	public void forceDeleteQueue(String endpoint) throws QueueServiceException {
		// The true flag also removes the queue's consumers.
		manage("destroyQueue", endpoint, true);
	}

}
