/*
 * Exercises AccountManager against each back end: in-memory queues and buckets, a local folder,
 * the in-process FtpStub, AwsStub for SQS and S3, and an Artemis broker started by JmsStub. Each
 * test first deletes the account files and clears the static QUEUES and BUCKETS maps, because both
 * outlive a single test. Server addresses are passed as system properties, which stay set for
 * later tests in the same JVM.
 */
package com.evmeto.service.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmeto.model.event.Account;
import com.evmeto.queue.model.enm.QueueType;
import com.evmeto.queue.service.mock.QueueAdminServiceMock;
import com.evmeto.storage.model.enm.StorageType;
import com.evmeto.storage.service.mock.StorageAdminServiceMock;
import com.evmeto.stubs.AwsStub;
import com.evmeto.stubs.FtpStub;
import com.evmeto.stubs.JmsStub;
import com.google.inject.Guice;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.activemq.artemis.core.security.Role;
import org.apache.activemq.artemis.core.server.ActiveMQServer;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;

class AccountManagerTest {

	/**
	 * Saved accounts land here as id.xml, which the existence checks below rely on.
	 */
	private static final File ACCOUNTS = new File("./src/main/resources/accounts/");
	private static final String PLATFORM_EMAIL = "ctt-platform@example.com";

	private final AccountManager manager = Guice.createInjector().getInstance(AccountManager.class);

	@BeforeEach
	void removeAccounts() {
		// File.delete only returns false for an absent file, so every id any test saves can be
		// listed here.
		for (String id : List.of("ctt-platform", "client1", "client2"))
			new File(ACCOUNTS, id + ".xml").delete();
		QueueAdminServiceMock.QUEUES.clear();
		StorageAdminServiceMock.BUCKETS.clear();
	}

	/**
	 * Email and keys derive from the id, so client1 gets key client1-key and secret
	 * client1-secret; endpoint and bucket stay unset.
	 */
	private static Account account(String id, QueueType queueType, StorageType storageType) {
		Account account = new Account();
		account.setId(id);
		account.setEmail(id + "@example.com");
		account.setPublicKey(id + "-key");
		account.setPrivateKey(id + "-secret");
		account.setQueueType(queueType);
		account.setStorageType(storageType);
		return account;
	}

	/**
	 * Port 0 makes the OS pick a free port; the socket closes again, so nothing listens there
	 * unless a server is started on it.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void mockAccountsAreSavedFoundListedAndRemoved() throws Exception {
		Account platform = manager.saveAccount(account("ctt-platform", QueueType.Mock, StorageType.Mock));
		Account client = manager.saveAccount(account("client1", QueueType.Mock, StorageType.Mock));
		// The client's queue grants the platform FullControl, and its bucket, named after the id,
		// grants FULL_CONTROL; both maps are keyed by public key.
		assertEquals(List.of(PLATFORM_EMAIL + "=FullControl"), QueueAdminServiceMock.QUEUES.get("client1-key").get(client.getQueueEndpoint()));
		assertEquals(List.of(PLATFORM_EMAIL + "=FULL_CONTROL"), StorageAdminServiceMock.BUCKETS.get("client1-key").get("client1"));
		// The platform's queue grants the client only SendMessage.
		assertEquals(List.of("client1@example.com=SendMessage"), QueueAdminServiceMock.QUEUES.get("ctt-platform-key").get(platform.getQueueEndpoint()));

		Account found = manager.findAccount("client1");
		assertEquals(client.getQueueEndpoint(), found.getQueueEndpoint());
		assertEquals("client1", found.getStorageBucket());
		assertEquals("client1-secret", found.getPrivateKey());
		assertEquals(StorageType.Mock, found.getStorageType());

		// Places an extra XML file beside the accounts, so findAllAccounts must still return only
		// the two accounts.
		FileUtils.copyURLToFile(getClass().getClassLoader().getResource("accounts/languageMap.xml"), new File(ACCOUNTS, "languageMap.xml"));
		assertEquals(Set.of("ctt-platform", "client1"), manager.findAllAccounts().stream().map(Account::getId).collect(Collectors.toSet()));

		// Removal should empty the client's queue and bucket entries and delete its file, leaving
		// the platform's single queue and bucket.
		manager.removeAccount("client1");
		assertTrue(QueueAdminServiceMock.QUEUES.get("client1-key").isEmpty());
		assertTrue(StorageAdminServiceMock.BUCKETS.get("client1-key").isEmpty());
		assertFalse(new File(ACCOUNTS, "client1.xml").exists());
		assertEquals(1, QueueAdminServiceMock.QUEUES.get("ctt-platform-key").size());
		assertEquals(1, StorageAdminServiceMock.BUCKETS.get("ctt-platform-key").size());
	}

	@Test
	void invalidRequestsAreRefused() throws Exception {
		// With no platform account saved yet, saving a client must fail.
		assertThrows(EventServiceException.class, () -> manager.saveAccount(account("client1", QueueType.Mock, StorageType.Mock)));
		assertThrows(EventServiceException.class, () -> manager.findAccount("nobody"));
		Account noEmail = account("ctt-platform", QueueType.Mock, StorageType.Mock);
		noEmail.setEmail(null);
		assertThrows(EventServiceException.class, () -> manager.saveAccount(noEmail));
		manager.saveAccount(account("ctt-platform", QueueType.Mock, StorageType.Mock));
		// A client on SQS while the platform uses Mock must fail, as must an id holding ../ below.
		assertThrows(EventServiceException.class, () -> manager.saveAccount(account("client1", QueueType.SQS, StorageType.Mock)));
		assertThrows(EventServiceException.class, () -> manager.saveAccount(account("../x", QueueType.Mock, StorageType.Mock)));
		// None of the refused saves may leave a client1 file or bucket behind.
		assertFalse(new File(ACCOUNTS, "client1.xml").exists());
		assertNull(StorageAdminServiceMock.BUCKETS.get("client1-key"));
	}

	@Test
	void fsBucketIsAFolderUnderItsKey() throws Exception {
		manager.saveAccount(account("ctt-platform", QueueType.Mock, StorageType.FS));
		manager.saveAccount(account("client1", QueueType.Mock, StorageType.FS));
		File bucket = new File("./data/storage/client1-key/client1");
		assertEquals(PLATFORM_EMAIL + "=FULL_CONTROL\n", FileUtils.readFileToString(new File(bucket, "grants"), StandardCharsets.UTF_8));
		// An object in the bucket makes removal delete a folder that is not empty.
		FileUtils.writeStringToFile(new File(bucket, "object.txt"), "data", StandardCharsets.UTF_8);
		manager.removeAccount("client1");
		assertFalse(bucket.exists());
		assertTrue(new File("./data/storage/ctt-platform-key/ctt-platform").isDirectory());
	}

	@Test
	void ftpBucketIsAFolderInItsLoginsHome() throws Exception {
		// Port 0 lets the server take any free port, read back through getServerControlPort.
		FtpStub ftp = new FtpStub(0);
		ftp.start();
		try {
			System.setProperty("ftp.host", "127.0.0.1");
			System.setProperty("ftp.port", String.valueOf(ftp.getServerControlPort()));
			manager.saveAccount(account("ctt-platform", QueueType.Mock, StorageType.FTP));
			manager.saveAccount(account("client1", QueueType.Mock, StorageType.FTP));
			FileSystem files = ftp.getFileSystem();
			// The test expects the bucket inside /client1-key, the home folder of the client's
			// login.
			FileEntry grants = (FileEntry) files.getEntry("/client1-key/client1/grants");
			assertEquals(PLATFORM_EMAIL + "=FULL_CONTROL\n", new String(grants.createInputStream().readAllBytes(), StandardCharsets.UTF_8));
			files.add(new FileEntry("/client1-key/client1/object.txt", "data"));
			manager.removeAccount("client1");
			assertFalse(files.exists("/client1-key/client1"));
			assertTrue(files.isDirectory("/ctt-platform-key/ctt-platform"));
		} finally {
			ftp.stop();
		}
	}

	@Test
	void saveFailsWhileItsServerIsDown() throws Exception {
		System.setProperty("ftp.host", "127.0.0.1");
		// Nothing listens on a freed port, so connecting fails and the save must throw; the JMS
		// case below works the same way.
		System.setProperty("ftp.port", String.valueOf(freePort()));
		assertThrows(EventServiceException.class, () -> manager.saveAccount(account("ctt-platform", QueueType.Mock, StorageType.FTP)));
		System.setProperty("jms.url", "tcp://127.0.0.1:" + freePort());
		assertThrows(EventServiceException.class, () -> manager.saveAccount(account("ctt-platform", QueueType.JMS, StorageType.Mock)));
		// A failed save must leave no account file behind.
		assertFalse(new File(ACCOUNTS, "ctt-platform.xml").exists());
	}

	@Test
	void sqsQueuesAndS3BucketsAreGrantedAndRemoved() throws Exception {
		AwsStub aws = new AwsStub(0);
		try {
			// Both SDK clients find AwsStub through these properties; the region has to be set as
			// well.
			System.setProperty("aws.endpointUrl", aws.url());
			System.setProperty("aws.region", "us-east-1");
			Account platform = manager.saveAccount(account("ctt-platform", QueueType.SQS, StorageType.S3));
			Account client = manager.saveAccount(account("client1", QueueType.SQS, StorageType.S3));
			assertEquals(aws.url() + "/client1-key/client1", client.getQueueEndpoint());
			assertEquals("client1-key", aws.buckets.get("client1").owner());
			assertEquals(List.of(PLATFORM_EMAIL + "=FULL_CONTROL"), aws.buckets.get("client1").grants());
			// FullControl is recorded as the action *, SendMessage under its own name.
			assertEquals(List.of(PLATFORM_EMAIL + "=*"), aws.queues.get(client.getQueueEndpoint()).grants());
			assertEquals(List.of("client1@example.com=SendMessage"), aws.queues.get(platform.getQueueEndpoint()).grants());
			try (S3Client s3 = S3Client.builder().credentialsProvider(StaticCredentialsProvider.create(
					AwsBasicCredentials.create("client1-key", "client1-secret"))).build()) {
				// An object stored with the client's keys makes removal empty the bucket before
				// deleting it.
				s3.putObject(b -> b.bucket("client1").key("object.txt"), RequestBody.fromString("data"));
			}
			manager.removeAccount("client1");
			assertEquals(Set.of("ctt-platform"), aws.buckets.keySet());
			assertEquals(Set.of(platform.getQueueEndpoint()), aws.queues.keySet());
		} finally {
			aws.stop();
		}
	}

	@Test
	void jmsQueuesBelongToTheirKeysAndKeepEveryGrant() throws Exception {
		// The port is picked first so that both the broker and jms.url use the same one.
		int port = freePort();
		EmbeddedActiveMQ broker = JmsStub.start(port);
		try {
			System.setProperty("jms.url", "tcp://127.0.0.1:" + port);
			manager.saveAccount(account("ctt-platform", QueueType.JMS, StorageType.Mock));
			manager.saveAccount(account("client1", QueueType.JMS, StorageType.Mock));
			// A second client shows that its grant on the platform queue keeps the first client's.
			manager.saveAccount(account("client2", QueueType.JMS, StorageType.Mock));
			ActiveMQServer server = broker.getActiveMQServer();
			for (String id : List.of("client1", "client2")) {
				assertEquals(id + "-key", server.locateQueue(id).getUser().toString());
				Role platformRole = server.getSecurityRepository().getMatch(id).stream()
						.filter(role -> role.getName().equals(PLATFORM_EMAIL)).findFirst().orElseThrow();
				// No false in the role's JSON means the platform holds every one of the twelve
				// permissions.
				assertFalse(platformRole.toJson().toString().contains("false"));
			}
			Set<Role> platformRoles = server.getSecurityRepository().getMatch("ctt-platform");
			assertEquals(Set.of("client1@example.com", "client2@example.com"), platformRoles.stream()
					.filter(Role::isSend).map(Role::getName).collect(Collectors.toSet()));
			manager.removeAccount("client1");
			assertNull(server.locateQueue("client1"));
			assertNotNull(server.locateQueue("client2"));
			assertNotNull(server.locateQueue("ctt-platform"));
		} finally {
			broker.stop();
		}
	}

}
