package com.evmeto.queue.service;

import com.evmeto.queue.model.enm.QueuePermission;

import java.util.List;

/**
 * Administers the queues of the account whose keys are set. What one public key creates, another
 * key neither lists nor deletes.
 */
public abstract class QueueAdminService {

	protected String publicKey;
	protected String privateKey;

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	/**
	 * @return the endpoint of the queue
	 */
	public abstract String createQueue(String name) throws QueueServiceException;

	public abstract void addGrant(String endpoint, String email, QueuePermission permission) throws QueueServiceException;

	/**
	 * @return the endpoints of the queues these keys own
	 */
	public abstract List<String> listQueues() throws QueueServiceException;

	public abstract void forceDeleteQueue(String endpoint) throws QueueServiceException;

}
