/*
 * Queue back ends an account can choose; names are case-sensitive.
 */
package com.evmeto.queue.model.enm;

public enum QueueType {
	Mock, SQS, JMS
}
