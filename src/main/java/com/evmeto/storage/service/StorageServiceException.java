/*
 * Checked exception that StorageAdminService methods declare, carrying only a message.
 */
package com.evmeto.storage.service;

public class StorageServiceException extends Exception {

	public StorageServiceException(String message) {
		super(message);
	}

}
