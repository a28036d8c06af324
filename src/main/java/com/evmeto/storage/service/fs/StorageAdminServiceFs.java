/*
 * Reads fs.root on every call, falling back to ./data/storage/, so tests can redirect it between
 * calls. Creating a bucket is idempotent, each grant appends one line, listing returns the
 * subfolders of the key's folder, and deleting removes the bucket folder with everything in it.
 */
package com.evmeto.storage.service.fs;

import com.evmeto.storage.model.enm.StoragePermission;
import com.evmeto.storage.service.StorageAdminService;
import com.evmeto.storage.service.StorageServiceException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Buckets are folders under the folder named by the public key, in the root that system property
 * fs.root names. A grant is an "email=PERMISSION" line in the bucket's grants file.
 */
public class StorageAdminServiceFs extends StorageAdminService {

	public static final String GRANTS = "grants";

	private final Log log = LogFactory.getLog(getClass());

	private File bucketDir(String name) {
		// For key client1-key and name client1 under the default root this is
		// ./data/storage/client1-key/client1; an empty name gives the key's own folder, which
		// listStorageBuckets relies on.
		return new File(new File(System.getProperty("fs.root", "./data/storage/"), publicKey), name);
	}

	@Override
	public void createStorageBucket(String name) throws StorageServiceException {
		File dir = bucketDir(name);
		log.debug("Create the bucket folder: " + dir);
		// An existing folder is accepted as is; mkdirs also creates the key folder when it is
		// missing.
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new StorageServiceException("Unable to create the bucket folder: " + dir);
	}

	@Override
	public void addGrant(String bucket, String email, StoragePermission permission) throws StorageServiceException {
		File dir = bucketDir(bucket);
		if (!dir.isDirectory())
			throw new StorageServiceException("No bucket " + bucket + " is owned by these keys.");
		try {
			// The final true appends, so repeated grants stay as separate lines.
			FileUtils.writeStringToFile(new File(dir, GRANTS), email + "=" + permission + "\n", StandardCharsets.UTF_8, true);
		} catch (IOException e) {
			throw new StorageServiceException("Unable to write the grant for bucket " + bucket + ": " + e.getMessage());
		}
	}

	@Override
	public String[] listStorageBuckets() {
		String[] buckets = bucketDir("").list((dir, name) -> new File(dir, name).isDirectory());
		// list returns null when the key folder does not exist yet, and that becomes an empty
		// array.
		return buckets == null ? new String[0] : buckets;
	}

	@Override
	public void forceDeleteStorageBucket(String name) throws StorageServiceException {
		try {
			// deleteDirectory returns quietly when the folder does not exist.
			FileUtils.deleteDirectory(bucketDir(name));
		} catch (IOException e) {
			throw new StorageServiceException("Unable to delete the bucket " + name + ": " + e.getMessage());
		}
	}

}
