/*
 * Carries one account's id, email, keys, chosen queue and storage types, queue endpoint and
 * bucket, and turns it to and from an account XML element with XStream. toXml and fromXml each get
 * a new XStream from getXStream, so writing and reading always use the same alias and allowed
 * type.
 */
package com.evmeto.model.event;

import com.evmeto.queue.model.enm.QueueType;
import com.evmeto.storage.model.enm.StorageType;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.IOException;

/**
 * A platform account, stored as an account element in its own file.
 */
public class Account {

	private String id;
	private String email;
	private String publicKey;
	private String privateKey;
	private QueueType queueType;
	private StorageType storageType;
	private String queueEndpoint;
	private String storageBucket;

	/**
	 * The alias makes the root element account rather than the full class name, and allowTypes is
	 * what lets fromXml build this class.
	 */
	private static XStream getXStream() {
		XStream xstream = new XStream();
		xstream.alias("account", Account.class);
		xstream.allowTypes(new Class[] {Account.class});
		return xstream;
	}

	public static String toXml(Account account) {
		return getXStream().toXML(account);
	}

	/**
	 * @throws IOException for XML that is not an account
	 */
	public static Account fromXml(String xml) throws IOException {
		try {
			return (Account) getXStream().fromXML(xml);
		} catch (XStreamException | ClassCastException e) {
			throw new IOException("Not an account: " + e.getMessage());
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public QueueType getQueueType() {
		return queueType;
	}

	public void setQueueType(QueueType queueType) {
		this.queueType = queueType;
	}

	public StorageType getStorageType() {
		return storageType;
	}

	public void setStorageType(StorageType storageType) {
		this.storageType = storageType;
	}

	public String getQueueEndpoint() {
		return queueEndpoint;
	}

	public void setQueueEndpoint(String queueEndpoint) {
		this.queueEndpoint = queueEndpoint;
	}

	public String getStorageBucket() {
		return storageBucket;
	}

	public void setStorageBucket(String storageBucket) {
		this.storageBucket = storageBucket;
	}

}
