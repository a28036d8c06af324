/*
 * Checked exception that carries only a message and never a cause.
 */
package com.evmeto.service.event;

public class EventServiceException extends Exception {

	public EventServiceException(String message) {
		super(message);
	}

}
