/*
 * Each operation builds a new S3Client with the account's keys, makes its requests and closes it,
 * turning SdkException into a StorageServiceException with the same message. Deleting empties the
 * bucket object by object before removing the bucket itself.
 */
package com.evmeto.storage.service.s3;

import com.evmeto.storage.model.enm.StoragePermission;
import com.evmeto.storage.service.StorageAdminService;
import com.evmeto.storage.service.StorageServiceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;

/**
 * Buckets on S3, reached with the keys set. The endpoint and region come from the SDK's own
 * settings, such as system properties aws.endpointUrl and aws.region.
 */
public class StorageAdminServiceS3 extends StorageAdminService {

	private final Log log = LogFactory.getLog(getClass());

	private S3Client client() {
		return S3Client.builder().credentialsProvider(StaticCredentialsProvider.create(
				AwsBasicCredentials.create(publicKey, privateKey))).build();
	}

	@Override
	public void createStorageBucket(String name) throws StorageServiceException {
		log.debug("Create the S3 bucket: " + name);
		try (S3Client s3 = client()) {
			s3.createBucket(b -> b.bucket(name));
		} catch (SdkException e) {
			throw new StorageServiceException(e.getMessage());
		}
	}

	@Override
	public void addGrant(String bucket, String email, StoragePermission permission) throws StorageServiceException {
		try (S3Client s3 = client()) {
			// StoragePermission has only FULL_CONTROL, so every grant is full control, with the
			// grantee written as the header value emailAddress="...".
			s3.putBucketAcl(b -> b.bucket(bucket).grantFullControl("emailAddress=\"" + email + "\""));
		} catch (SdkException e) {
			throw new StorageServiceException(e.getMessage());
		}
	}

	@Override
	public String[] listStorageBuckets() throws StorageServiceException {
		try (S3Client s3 = client()) {
			// Maps each bucket listed for these credentials to its name.
			return s3.listBuckets().buckets().stream().map(Bucket::name).toArray(String[]::new);
		} catch (SdkException e) {
			throw new StorageServiceException(e.getMessage());
		}
	}

	@Override
	public void forceDeleteStorageBucket(String name) throws StorageServiceException {
		try (S3Client s3 = client()) {
			// The paginator fetches further pages while iterating, so a bucket with several pages
			// of objects is emptied too, with one delete request per object.
			s3.listObjectsV2Paginator(b -> b.bucket(name)).contents()
					.forEach(object -> s3.deleteObject(b -> b.bucket(name).key(object.key())));
			s3.deleteBucket(b -> b.bucket(name));
		} catch (SdkException e) {
			throw new StorageServiceException(e.getMessage());
		}
	}

}
