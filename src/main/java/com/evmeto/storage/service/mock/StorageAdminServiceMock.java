/*
 * Keeps every bucket in the static BUCKETS map, keyed by public key and then by bucket name. Every
 * instance using one key therefore shares its buckets, and tests can read or clear them. A bucket
 * is just a name entry with its list of grant lines.
 */
package com.evmeto.storage.service.mock;

import com.evmeto.storage.model.enm.StoragePermission;
import com.evmeto.storage.service.StorageAdminService;
import com.evmeto.storage.service.StorageServiceException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps buckets in memory, shared by all instances: for each public key, each bucket with its
 * grants as "email=PERMISSION" lines.
 */
public class StorageAdminServiceMock extends StorageAdminService {

	public static final Map<String, Map<String, List<String>>> BUCKETS = new ConcurrentHashMap<String, Map<String, List<String>>>();

	private Map<String, List<String>> owned() {
		// Adds an empty map for a key on first access, listing included.
		return BUCKETS.computeIfAbsent(publicKey, key -> new ConcurrentHashMap<String, List<String>>());
	}

	@Override
	public void createStorageBucket(String name) {
		// Creating the bucket again keeps the grants already recorded.
		owned().putIfAbsent(name, new CopyOnWriteArrayList<String>());
	}

	@Override
	public void addGrant(String bucket, String email, StoragePermission permission) throws StorageServiceException {
		List<String> grants = owned().get(bucket);
		if (grants == null)
			throw new StorageServiceException("No bucket " + bucket + " is owned by these keys.");
		grants.add(email + "=" + permission);
	}

	@Override
	public String[] listStorageBuckets() {
		return owned().keySet().toArray(new String[0]);
	}

	@Override
	public void forceDeleteStorageBucket(String name) {
		owned().remove(name);
	}

}
