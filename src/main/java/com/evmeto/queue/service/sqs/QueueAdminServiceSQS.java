/*
 * Each call builds a new SqsClient from the account's static keys, makes one SQS request and
 * closes the client. Any SdkException becomes a QueueServiceException that keeps only its message.
 */
package com.evmeto.queue.service.sqs;

import com.evmeto.queue.model.enm.QueuePermission;
import com.evmeto.queue.service.QueueAdminService;
import com.evmeto.queue.service.QueueServiceException;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.sqs.SqsClient;

/**
 * Queues on SQS, reached with the keys set; a queue's endpoint is its URL. The endpoint and region
 * come from the SDK's own settings, such as system properties aws.endpointUrl and aws.region.
 */
public class QueueAdminServiceSQS extends QueueAdminService {

	private final Log log = LogFactory.getLog(getClass());

	private SqsClient client() {
		return SqsClient.builder().credentialsProvider(StaticCredentialsProvider.create(
				AwsBasicCredentials.create(publicKey, privateKey))).build();
	}

	@Override
	public String createQueue(String name) throws QueueServiceException {
		log.debug("Create the SQS queue: " + name);
		try (SqsClient sqs = client()) {
			// SQS answers with the queue's URL, which serves as the endpoint elsewhere.
			return sqs.createQueue(b -> b.queueName(name)).queueUrl();
		} catch (SdkException e) {
			throw new QueueServiceException(e.getMessage());
		}
	}

	/**
	 * The email is the grantee; FullControl grants every action ("*").
	 */
	@Override
	public void addGrant(String endpoint, String email, QueuePermission permission) throws QueueServiceException {
		// FullControl maps to every action, and any other permission to SendMessage alone.
		String action = permission == QueuePermission.FullControl ? "*" : "SendMessage";
		try (SqsClient sqs = client()) {
			// The email is sent as the account id. Each character other than a word character or
			// hyphen becomes an underscore in the label, so an @ or a dot in the email shows up as
			// _.
			sqs.addPermission(b -> b.queueUrl(endpoint).label(permission + "-" + email.replaceAll("[^\\w-]", "_"))
					.awsAccountIds(email).actions(action));
		} catch (SdkException e) {
			throw new QueueServiceException(e.getMessage());
		}
	}

	@Override
	public List<String> listQueues() throws QueueServiceException {
		try (SqsClient sqs = client()) {
			// Returns the URLs of the queues that SQS lists for these credentials.
			return sqs.listQueues().queueUrls();
		} catch (SdkException e) {
			throw new QueueServiceException(e.getMessage());
		}
	}

	@Override
	public void forceDeleteQueue(String endpoint) throws QueueServiceException {
		try (SqsClient sqs = client()) {
			sqs.deleteQueue(b -> b.queueUrl(endpoint));
		} catch (SdkException e) {
			throw new QueueServiceException(e.getMessage());
		}
	}

}
