/*
 * Routes each request by the X-Amz-Target header: without it to the S3 handler, which answers in
 * XML, and with it to the SQS handler, which answers in JSON.
 */
package com.evmeto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for AWS: one HTTP server on 127.0.0.1 answering the S3 calls (REST, XML) and SQS calls
 * (JSON, X-Amz-Target) that StorageAdminServiceS3 and QueueAdminServiceSQS make, plus PutObject.
 * The access key is read from the Authorization header's Credential=KEY/...; signatures are not
 * checked. Each bucket and queue belongs to the key that created it, and grants are kept as
 * "grantee=PERMISSION" lines.
 */
public class AwsStub {

	public record Resource(String owner, List<String> grants, Map<String, byte[]> objects) {
	}

	private static class Failure extends Exception {
		final int status;
		final String code;

		Failure(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	/** Buckets by name and queues by URL. */
	public final Map<String, Resource> buckets = new ConcurrentHashMap<String, Resource>();
	public final Map<String, Resource> queues = new ConcurrentHashMap<String, Resource>();
	private final HttpServer server;

	public AwsStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Matcher credential = Pattern.compile("Credential=([^/]+)/").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
		String key = credential.find() ? credential.group(1) : "";
		byte[] body = exchange.getRequestBody().readAllBytes();
		String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
		int status = 200;
		String reply;
		try {
			reply = target == null ? s3(exchange, key, body) : sqs(key, target.substring(target.indexOf('.') + 1), new String(body, StandardCharsets.UTF_8));
		} catch (Failure e) {
			status = e.status;
			reply = target == null ? "<Error><Code>" + e.code + "</Code><Message>" + e.getMessage() + "</Message></Error>"
					: "{\"__type\":\"com.amazonaws.sqs#" + e.code + "\",\"message\":\"" + e.getMessage() + "\"}";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", target == null ? "application/xml" : "application/x-amz-json-1.0");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static Resource owned(Map<String, Resource> resources, String name, String key, String missing) throws Failure {
		Resource resource = resources.get(name);
		if (resource == null)
			throw new Failure(404, missing, "No such resource: " + name);
		if (!resource.owner().equals(key))
			throw new Failure(403, "AccessDenied", "Access denied to: " + name);
		return resource;
	}

	private static Stream<String> namesOwnedBy(Map<String, Resource> resources, String key) {
		return resources.entrySet().stream().filter(e -> e.getValue().owner().equals(key)).map(Map.Entry::getKey);
	}

	private String s3(HttpExchange exchange, String key, byte[] body) throws Failure {
		String[] path = exchange.getRequestURI().getPath().split("/", 3);
		String method = exchange.getRequestMethod();
		String query = String.valueOf(exchange.getRequestURI().getQuery());
		if (path.length < 2 || path[1].isEmpty())
			return "<ListAllMyBucketsResult><Buckets>" + namesOwnedBy(buckets, key).map(name -> "<Bucket><Name>" + name + "</Name></Bucket>")
					.collect(Collectors.joining()) + "</Buckets></ListAllMyBucketsResult>";
		String bucket = path[1];
		if (method.equals("PUT") && path.length == 2 && !query.contains("acl")) {
			Resource existing = buckets.putIfAbsent(bucket, new Resource(key, new CopyOnWriteArrayList<String>(), new ConcurrentHashMap<String, byte[]>()));
			if (existing != null && !existing.owner().equals(key))
				throw new Failure(409, "BucketAlreadyExists", "The bucket belongs to another key: " + bucket);
			return "";
		}
		Resource resource = owned(buckets, bucket, key, "NoSuchBucket");
		if (method.equals("PUT") && path.length == 2) {
			// Only email grantees from the x-amz-grant-full-control header are recorded; real S3
			// also applies an ACL body, canned ACLs and the other grant headers, which are ignored
			// here.
			Matcher email = Pattern.compile("emailAddress=\"([^\"]*)\"").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("x-amz-grant-full-control")));
			while (email.find())
				resource.grants().add(email.group(1) + "=FULL_CONTROL");
		} else if (method.equals("PUT")) {
			resource.objects().put(path[2], body);
		} else if (method.equals("GET")) {
			// A GET on an object key also lands here and lists the bucket, where real S3 returns
			// the object's bytes; this list also ignores any prefix and is never truncated.
			return "<ListBucketResult><Name>" + bucket + "</Name><KeyCount>" + resource.objects().size() + "</KeyCount><IsTruncated>false</IsTruncated>"
					+ resource.objects().keySet().stream().map(k -> "<Contents><Key>" + k + "</Key></Contents>").collect(Collectors.joining()) + "</ListBucketResult>";
		} else if (path.length == 3) {
			resource.objects().remove(path[2]);
		} else if (!resource.objects().isEmpty()) {
			throw new Failure(409, "BucketNotEmpty", "The bucket is not empty: " + bucket);
		} else {
			buckets.remove(bucket);
		}
		return "";
	}

	/** The strings that a JSON field holds, one for a string and each for an array of strings. */
	private static List<String> values(String json, String field) {
		Matcher value = Pattern.compile("\"" + field + "\"\\s*:\\s*(\\[[^\\]]*\\]|\"[^\"]*\")").matcher(json);
		String found = value.find() ? value.group(1) : "";
		return Pattern.compile("\"([^\"]*)\"").matcher(found).results().map(m -> m.group(1)).collect(Collectors.toList());
	}

	private String sqs(String key, String action, String json) throws Failure {
		switch (action) {
			case "CreateQueue":
				// The URL carries the access key where a real SQS queue URL carries the account
				// ID.
				String url = url() + "/" + key + "/" + values(json, "QueueName").get(0);
				queues.putIfAbsent(url, new Resource(key, new CopyOnWriteArrayList<String>(), Map.of()));
				return "{\"QueueUrl\":\"" + url + "\"}";
			case "AddPermission":
				Resource queue = owned(queues, values(json, "QueueUrl").get(0), key, "QueueDoesNotExist");
				for (String grantee : values(json, "AWSAccountIds"))
					for (String permission : values(json, "Actions"))
						queue.grants().add(grantee + "=" + permission);
				return "{}";
			case "ListQueues":
				// QueueNamePrefix is ignored here, while real SQS applies it.
				return "{\"QueueUrls\":[" + namesOwnedBy(queues, key).map(name -> "\"" + name + "\"").collect(Collectors.joining(",")) + "]}";
			case "DeleteQueue":
				String deleted = values(json, "QueueUrl").get(0);
				owned(queues, deleted, key, "QueueDoesNotExist");
				queues.remove(deleted);
				return "{}";
			default:
				throw new Failure(400, "InvalidAction", "Not answered here: " + action);
		}
	}

}
