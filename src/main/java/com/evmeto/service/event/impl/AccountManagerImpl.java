package com.evmeto.service.event.impl;

import com.evmeto.model.event.Account;
import com.evmeto.queue.model.enm.QueuePermission;
import com.evmeto.queue.service.QueueAdminService;
import com.evmeto.queue.service.QueueServiceException;
import com.evmeto.queue.service.jms.QueueAdminServiceJMS;
import com.evmeto.queue.service.mock.QueueAdminServiceMock;
import com.evmeto.queue.service.sqs.QueueAdminServiceSQS;
import com.evmeto.service.event.AccountManager;
import com.evmeto.service.event.EventServiceException;
import com.evmeto.storage.model.enm.StoragePermission;
import com.evmeto.storage.service.StorageAdminService;
import com.evmeto.storage.service.StorageServiceException;
import com.evmeto.storage.service.fs.StorageAdminServiceFs;
import com.evmeto.storage.service.ftp.StorageAdminServiceFtp;
import com.evmeto.storage.service.mock.StorageAdminServiceMock;
import com.evmeto.storage.service.s3.StorageAdminServiceS3;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Guice keeps one instance per injector. It holds no per-call state, because each call builds its
 * own queue and storage services.
 */
@Singleton
public class AccountManagerImpl implements AccountManager {

	/**
	 * This is resolved against the process working directory. Each account is one <id>.xml file
	 * directly in this directory.
	 */
	private static final String BASE_PATH = "./src/main/resources/accounts/";

	protected final Log log = LogFactory.getLog(getClass());

	@Override
	public Account findAccount(String accountId) throws EventServiceException {
		// Build the file path
		String path = BASE_PATH + accountId + ".xml";
		// This rejects ids that resolve outside BASE_PATH. The path string is used only in log and
		// error messages.
		File accountFile = this.accountFile(accountId);
		
		// Attempt to load and deserialize the account file
		log.debug("Load and deserialize the account from: " + path);
		try {
			// A missing or unreadable file becomes an EventServiceException. The file is read in
			// the platform default charset, the same one saveAccount writes with.
			return Account.fromXml(FileUtils.readFileToString(accountFile));
		} catch (IOException e) {
			throw new EventServiceException("IOException deserializing account from: " + path + "\n" + e.getMessage());
		}
	}

	@Override
	public List<Account> findAllAccounts() {
		List<Account> accounts = new ArrayList<Account>();
		File accountDir = new File(BASE_PATH);

		// Retrieve the list of account files in the account directory
		log.debug("Retrieve the list of account files in the account directory.");
		String[] filterByExt = {"xml"};
		// Only .xml files directly in the directory are read. Subdirectories are not searched, and
		// these files do not go through accountFile.
		Iterator<File> files = FileUtils.iterateFiles(accountDir, filterByExt, false);

		// Deserialize each file to an account object and add it to the list
		log.debug("Deserialize each file to an account object and add it to the list.");
		while (files.hasNext()) {
			try {
				accounts.add(Account.fromXml(FileUtils.readFileToString(files.next())));
			} catch (IOException e) {
				// An unreadable file is logged and skipped, so the list can be partial, or empty
				// rather than an error.
				log.error(e);
			}
		}

		return accounts;
	}

	@Override
	public void removeAccount(String accountId) throws EventServiceException {
		// Build the file path
		String path = BASE_PATH + accountId + ".xml";
		File accountFile = this.accountFile(accountId);

		// Retrieve the account
		log.debug("Retrieve the account.");
		// This throws when the account file is missing, so nothing external is removed for an
		// unknown id.
		Account account = this.findAccount(accountId);

		// Validate the account
		log.debug("Validate the account.");
		// With no platform account, only the account's own fields are checked. A null queue or
		// storage type must be rejected here, since switching on null throws.
		this.validate(account, null);

		// Remove the required resources
		try {
			// Remove the queue and storage bucket
			log.debug("Remove the queue and storage bucket.");
			// Queues are removed before buckets. A failure stops the sequence and keeps the
			// account file, so the call can be repeated. Resources already deleted stay deleted.
			this.removeAccountQueue(account);
			this.removeAccountBucket(account);
		} catch (QueueServiceException e) {
			throw new EventServiceException(e.getMessage());
		} catch (StorageServiceException e) {
			throw new EventServiceException(e.getMessage());
		}
		
		// Delete the account file from the platform
		log.debug("Delete the account file.");
		try {
			// This runs only after both removals succeed. A failed delete throws, as the file is
			// still present.
			FileUtils.forceDelete(accountFile);
		} catch (IOException e) {
			throw new EventServiceException(e.getMessage());
		}
	}

	private void removeAccountBucket(Account account) throws EventServiceException, QueueServiceException, StorageServiceException {
		StorageAdminService storageService = null;
		
		// Create the required storage implementation
		log.debug("Determine the storage implementation.");
		// A storage type needs a case here and in createAccountBucket. Without one, storageService
		// stays null at the calls below.
		switch (account.getStorageType()) {
			case Mock:
				storageService = new StorageAdminServiceMock();
				break;
			case S3:
				storageService = new StorageAdminServiceS3();
				break;
			case FTP:
				storageService = new StorageAdminServiceFtp();
				break;
			case FS:
				storageService = new StorageAdminServiceFs();
				break;
		}
		
		// Set the admin credentials
		log.debug("Set the credentials.");
		storageService.setPublicKey(account.getPublicKey());
		storageService.setPrivateKey(account.getPrivateKey());
		
		// Retrieve the list of storage buckets (containers) to delete
		log.debug("Get a list of the buckets to be deleted.");
		// Every bucket these credentials can list is deleted, not only the one named after the
		// account.
		String[] buckets = storageService.listStorageBuckets();
		
		// Delete each storage bucket
		for (String bucket : buckets) {
			log.debug("Delete the storage bucket: " + bucket);
			storageService.forceDeleteStorageBucket(bucket);
		}
	}

	private void removeAccountQueue(Account account) throws EventServiceException, QueueServiceException, StorageServiceException {
		QueueAdminService queueService = null;
		
		// Create the required queue implementation
		log.debug("Determine the queue implementation.");
		switch (account.getQueueType()) {
			case Mock:
				queueService = new QueueAdminServiceMock();
				break;
			case SQS:
				queueService = new QueueAdminServiceSQS();
				break;
			case JMS:
				queueService = new QueueAdminServiceJMS();
				break;
		}
		
		// Set the admin credentials
		log.debug("Set the credentials.");
		queueService.setPublicKey(account.getPublicKey());
		queueService.setPrivateKey(account.getPrivateKey());
		
		// Retrieve the list of queues to delete
		log.debug("Get a list of the queues to be deleted.");
		// Every queue these credentials can list is deleted, not only the one named after the
		// account.
		List<String> queues = queueService.listQueues();
		
		// Delete each queue
		for (String queue : queues) {
			log.debug("Delete the queue: " + queue);
			queueService.forceDeleteQueue(queue);
		}
	}

	@Override
	public Account saveAccount(Account account) throws EventServiceException {
		// Build the new file path
		String path = BASE_PATH + account.getId() + ".xml";
		File accountFile = this.accountFile(account.getId());
		Account platformAccount = null;

		// Retrieve the platform account if this is not the platform account
		if (!account.getId().equals("ctt-platform")) {
			log.debug("Retrieve the platform account.");
			// The "ctt-platform" account itself is saved without grants. Every other account needs
			// that stored account first, and findAccount throws if it is absent.
			platformAccount = this.findAccount("ctt-platform");
		}
		
		// Validate the account
		log.debug("Validate the account & platform account.");
		// Validation runs before any resource is created, so a rejected account leaves nothing
		// behind.
		this.validate(account, platformAccount);

		// Create the required resources
		try {
			// Create the required queue & storage bucket 
			log.debug("Create the queue & storage bucket.");
			// The queue is created first, and it remains if the bucket then fails. The file is
			// written only after both succeed, so it holds the endpoint and bucket name set by
			// these calls.
			this.createAccountQueue(account, platformAccount);
			this.createAccountBucket(account, platformAccount);
						
			// Serialize & write the account to the platform
			log.debug("Serialize the account and write it to: " + path);
			// This overwrites any existing file for this id. The same mutated instance is
			// returned.
			FileUtils.writeStringToFile(accountFile, Account.toXml(account));
			return account;

		} catch (QueueServiceException e) {
			throw new EventServiceException(e.getMessage());
		} catch (StorageServiceException e) {
			throw new EventServiceException(e.getMessage());
		} catch (IOException e) {
			throw new EventServiceException("Unable to store the account file. Please check to make sure it can be saved to: " + path);
		}
	}

	private void createAccountBucket(Account account, Account platformAccount) throws EventServiceException, QueueServiceException, StorageServiceException {
		StorageAdminService storageService = null;
		
		// Create the required storage implementation
		log.debug("Determine the storage implementation.");
		switch (account.getStorageType()) {
			case Mock:
				storageService = new StorageAdminServiceMock();
				break;
			case S3:
				storageService = new StorageAdminServiceS3();
				break;
			case FTP:
				storageService = new StorageAdminServiceFtp();
				break;
			case FS:
				storageService = new StorageAdminServiceFs();
				break;
		}
		
		// Set the account credentials to create the container
		log.debug("Set the credentials.");
		storageService.setPublicKey(account.getPublicKey());
		storageService.setPrivateKey(account.getPrivateKey());

		// Create the storage bucket (container)
		log.debug("Create the storage bucket.");
		// The bucket is named after the account id; for example, id "a1" gives bucket "a1".
		account.setStorageBucket(account.getId());
		storageService.createStorageBucket(account.getStorageBucket());

		if (platformAccount != null) {
			// Grant permissions to the platform to allow it to control the storage bucket
			log.debug("Grant permissions for the platform to control the storage bucket.");
			storageService.addGrant(account.getStorageBucket(), 
					platformAccount.getEmail(), StoragePermission.FULL_CONTROL);
		}
	}

	private void createAccountQueue(Account account, Account platformAccount) throws EventServiceException, QueueServiceException, StorageServiceException {
		QueueAdminService queueService = null;

		// Create the required queue implementation
		log.debug("Determine the queue implementation.");
		// A queue type needs a case here and in removeAccountQueue.
		switch (account.getQueueType()) {
			case Mock:
				queueService = new QueueAdminServiceMock();
				break;
			case SQS:
				queueService = new QueueAdminServiceSQS();
				break;
			case JMS:
				queueService = new QueueAdminServiceJMS();
				break;
		}
		
		// Set the account credentials to create the subscriber queue
		log.debug("Set the credentials.");
		queueService.setPublicKey(account.getPublicKey());
		queueService.setPrivateKey(account.getPrivateKey());

		// Create the queue
		log.debug("Create the subscriber queue.");
		// The queue is named after the account id. The endpoint the service returns is stored on
		// the account and used by the first grant below.
		account.setQueueEndpoint(queueService.createQueue(account.getId()));

		if (platformAccount != null) {
			// Grant permissions to the platform to allow it to send to the account's subscriber queue
			log.debug("Grant permissions for the platform to publish to the account's subscriber queue.");
			// This grant must run with the account's own keys, because the queue belongs to the
			// account.
			queueService.addGrant(account.getQueueEndpoint(), 
					platformAccount.getEmail(), QueuePermission.FullControl);
			// Set the platform credentials on the admin queue service 
			log.debug("Set the platform credentials on the admin queue.");
			// Switching keys any earlier would make the first grant run as the platform. One
			// service instance, built from the account's queue type, now acts on the platform
			// queue.
			queueService.setPublicKey(platformAccount.getPublicKey());
			queueService.setPrivateKey(platformAccount.getPrivateKey());
			// Grant permissions to the user to allow it to send to the platform subscriber queue
			log.debug("Grant permissions for the account to publish to the platform's subscriber queue.");
			// The platform queue endpoint comes from the stored platform account file, and
			// validate does not check it.
			queueService.addGrant(platformAccount.getQueueEndpoint(), 
					account.getEmail(), QueuePermission.SendMessage);
		}
	}

	private File accountFile(String accountId) throws EventServiceException {
		File baseDir = new File(BASE_PATH);
		File file = new File(baseDir, accountId + ".xml");
		String canonicalPath;
		String basePath;
		try {
			canonicalPath = file.getCanonicalPath();
			// The trailing separator keeps a sibling such as "accounts2/x.xml" from passing the
			// prefix test.
			basePath = baseDir.getCanonicalPath() + File.separator;
		} catch (IOException e) {
			throw new EventServiceException("Unable to resolve the account file for: " + accountId + "\n" + e.getMessage());
		}
		// For example, id "../x" resolves beside the accounts directory and is rejected. Id "a/b"
		// passes and points into a subdirectory.
		if (!canonicalPath.startsWith(basePath))
			throw new EventServiceException("Invalid account id: " + accountId);
		return file;
	}

	/**
	 * These are null checks only, so empty strings pass. The first missing field aborts with its
	 * own message.
	 */
	private void validate(Account account, Account platformAccount) throws EventServiceException {
		log.debug("Start validation.");
		
		// General client validation
		if (account.getQueueType() == null) 
			throw new EventServiceException("No queue type was specified.");
		if (account.getStorageType() == null) 
			throw new EventServiceException("No storage type was specified.");
		if (account.getEmail() == null) 
			throw new EventServiceException("No email was specified.");
		if (account.getPublicKey() == null) 
			throw new EventServiceException("No public key was specified.");
		if (account.getPrivateKey() == null) 
			throw new EventServiceException("No private key was specified.");

		// General platform validation
		if (platformAccount != null) {
			if (platformAccount.getQueueType() == null) 
				throw new EventServiceException("No platform queue type was specified.");
			if (platformAccount.getStorageType() == null) 
				throw new EventServiceException("No platform storage type was specified.");
			if (platformAccount.getEmail() == null) 
				throw new EventServiceException("No platform email was specified.");
			if (platformAccount.getPublicKey() == null) 
				throw new EventServiceException("No platform public key was specified.");
			if (platformAccount.getPrivateKey() == null) 
				throw new EventServiceException("No platform private key was specified.");
			// This is required because createAccountQueue uses one queue service for both queues.
			// Storage types may differ, since only the account's bucket is touched.
			if (!account.getQueueType().equals(platformAccount.getQueueType()))
				throw new EventServiceException("The client and platform queue types do not match.");
		}
	}

}
