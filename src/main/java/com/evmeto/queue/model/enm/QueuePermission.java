/*
 * Access levels that queue addGrant gives another account's email.
 */
package com.evmeto.queue.model.enm;

public enum QueuePermission {
	FullControl, SendMessage
}
