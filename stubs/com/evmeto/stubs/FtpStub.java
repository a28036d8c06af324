package com.evmeto.stubs;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * Stand-in for an FTP server: MockFtpServer's FakeFtpServer on 127.0.0.1, with an in-memory file
 * system. It lets any user in, with any password, and gives each a home folder of its own.
 */
public class FtpStub extends FakeFtpServer {

	public FtpStub(int port) {
		setServerControlPort(port);
		setFileSystem(new UnixFakeFileSystem());
		serverSocketFactory = localPort -> new ServerSocket(localPort, 50, InetAddress.getLoopbackAddress());
	}

	@Override
	public synchronized UserAccount getUserAccount(String username) {
		if (super.getUserAccount(username) == null) {
			UserAccount account = new UserAccount(username, null, "/" + username);
			account.setPasswordCheckedDuringValidation(false);
			getFileSystem().add(new DirectoryEntry("/" + username));
			addUserAccount(account);
		}
		return super.getUserAccount(username);
	}

}
