/*
 * Every operation runs inside session: a new connection to ftp.host and ftp.port, a login with the
 * keys, passive binary mode, then a Job lambda, with a disconnect in every case. check turns any
 * false result from the client into a StorageServiceException that carries the server's last
 * reply. Bucket paths are relative to the login's starting folder.
 */
package com.evmeto.storage.service.ftp;

import com.evmeto.storage.model.enm.StoragePermission;
import com.evmeto.storage.service.StorageAdminService;
import com.evmeto.storage.service.StorageServiceException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Buckets are folders in the home of the FTP login that the keys name, on the server that system
 * properties ftp.host and ftp.port name. A grant is an "email=PERMISSION" line in the bucket's
 * grants file.
 */
public class StorageAdminServiceFtp extends StorageAdminService {

	public static final String GRANTS = "grants";

	private final Log log = LogFactory.getLog(getClass());

	private interface Job<T> {
		/**
		 * Lets a lambda do IO and also report a refused command, so session handles both in one
		 * place.
		 */
		T run(FTPClient ftp) throws IOException, StorageServiceException;
	}

	/**
	 * Runs the job in a session of its own, logged in with the keys.
	 */
	private <T> T session(Job<T> job) throws StorageServiceException {
		FTPClient ftp = new FTPClient();
		try {
			// Integer.getInteger falls back to 21 when the property is missing or not a number.
			ftp.connect(System.getProperty("ftp.host", "localhost"), Integer.getInteger("ftp.port", 21));
			check(ftp, ftp.login(publicKey, privateKey));
			// Set after connect, because connecting puts the client back into active mode.
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			return job.run(ftp);
		} catch (IOException e) {
			// A StorageServiceException from check or from the job passes through unchanged; only
			// IOException is wrapped here.
			throw new StorageServiceException("FTP failure: " + e.getMessage());
		} finally {
			try {
				if (ftp.isConnected())
					ftp.disconnect();
			} catch (IOException e) {
				log.debug(e.getMessage());
			}
		}
	}

	private static void check(FTPClient ftp, boolean done) throws StorageServiceException {
		if (!done)
			throw new StorageServiceException("The FTP server refused: " + ftp.getReplyString());
	}

	@Override
	public void createStorageBucket(String name) throws StorageServiceException {
		log.debug("Create the bucket folder: " + name);
		session(ftp -> {
			// Succeeds when the folder already exists, so the change of folder works, or when it
			// can be made; || stops at the first success.
			check(ftp, ftp.changeWorkingDirectory(name) || ftp.makeDirectory(name));
			return null;
		});
	}

	@Override
	public void addGrant(String bucket, String email, StoragePermission permission) throws StorageServiceException {
		byte[] line = (email + "=" + permission + "\n").getBytes(StandardCharsets.UTF_8);
		session(ftp -> {
			check(ftp, ftp.changeWorkingDirectory(bucket));
			// Appending creates the grants file when it is absent, so the first grant becomes its
			// first line.
			check(ftp, ftp.appendFile(GRANTS, new ByteArrayInputStream(line)));
			return null;
		});
	}

	@Override
	public String[] listStorageBuckets() throws StorageServiceException {
		return session(ftp -> Arrays.stream(ftp.listDirectories()).map(FTPFile::getName).toArray(String[]::new));
	}

	@Override
	public void forceDeleteStorageBucket(String name) throws StorageServiceException {
		session(ftp -> {
			// Files inside are deleted one by one first, because the server removes only an empty
			// folder.
			for (FTPFile file : ftp.listFiles(name + "/"))
				check(ftp, ftp.deleteFile(name + "/" + file.getName()));
			check(ftp, ftp.removeDirectory(name));
			return null;
		});
	}

}
