/*
 * All queues live in the static QUEUES map, keyed by public key and then by endpoint, so every
 * instance using one key sees the same queues, and tests can read or clear the map directly. Each
 * method works only on the inner map that owned returns for the current key.
 */
package com.evmeto.queue.service.mock;

import com.evmeto.queue.model.enm.QueuePermission;
import com.evmeto.queue.service.QueueAdminService;
import com.evmeto.queue.service.QueueServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps queues in memory, shared by all instances: for each public key, each endpoint with its
 * grants as "email=permission" lines.
 */
public class QueueAdminServiceMock extends QueueAdminService {

	public static final Map<String, Map<String, List<String>>> QUEUES = new ConcurrentHashMap<String, Map<String, List<String>>>();

	private Map<String, List<String>> owned() {
		// Creates the key's inner map on first use, so even listQueues leaves an empty entry
		// behind.
		return QUEUES.computeIfAbsent(publicKey, key -> new ConcurrentHashMap<String, List<String>>());
	}

	@Override
	public String createQueue(String name) {
		String endpoint = "mock://" + publicKey + "/" + name;
		owned().putIfAbsent(endpoint, new CopyOnWriteArrayList<String>());
		return endpoint;
	}

	@Override
	public void addGrant(String endpoint, String email, QueuePermission permission) throws QueueServiceException {
		List<String> grants = owned().get(endpoint);
		if (grants == null)
			throw new QueueServiceException("No queue " + endpoint + " is owned by these keys.");
		grants.add(email + "=" + permission);
	}

	@Override
	public List<String> listQueues() {
		return new ArrayList<String>(owned().keySet());
	}

	@Override
	public void forceDeleteQueue(String endpoint) {
		owned().remove(endpoint);
	}

}
