package com.evmeto.storage.service;

import com.evmeto.storage.model.enm.StoragePermission;

/**
 * Administers the storage buckets of the account whose keys are set. What one public key creates,
 * another key neither lists nor deletes.
 */
public abstract class StorageAdminService {

	protected String publicKey;
	protected String privateKey;

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public abstract void createStorageBucket(String name) throws StorageServiceException;

	public abstract void addGrant(String bucket, String email, StoragePermission permission) throws StorageServiceException;

	/**
	 * @return the names of the buckets these keys own
	 */
	public abstract String[] listStorageBuckets() throws StorageServiceException;

	/**
	 * Deletes the bucket and everything in it.
	 */
	public abstract void forceDeleteStorageBucket(String name) throws StorageServiceException;

}
