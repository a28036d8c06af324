/*
 * Checked error from the queue admin services, holding a message only.
 */
package com.evmeto.queue.service;

public class QueueServiceException extends Exception {

	public QueueServiceException(String message) {
		super(message);
	}

}
