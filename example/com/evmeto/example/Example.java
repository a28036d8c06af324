/*
 * Runs the account flow end to end against the queue and storage back ends that the two arguments
 * name. It saves two accounts through the AccountManager from one Guice injector, prints each
 * one's endpoint and bucket, finds one, lists all, removes both and prints how many remain. It
 * then stores one asset mapping and prints the language list, both taken from the same injector.
 */
package com.evmeto.example;

import com.evmeto.model.AssetMap;
import com.evmeto.model.AssetMapping;
import com.evmeto.model.LanguageList;
import com.evmeto.model.event.Account;
import com.evmeto.queue.model.enm.QueueType;
import com.evmeto.service.event.AccountManager;
import com.evmeto.storage.model.enm.StorageType;
import com.google.inject.Guice;
import com.google.inject.Injector;

/**
 * What a caller does: saves the platform account and a client with the queue and storage types
 * given as arguments (for example "SQS S3"), finds, lists and removes them, saves an asset mapping
 * and prints the language list.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Injector injector = Guice.createInjector();
		AccountManager accounts = injector.getInstance(AccountManager.class);
		// The platform account goes first, since AccountManagerTest expects a client saved without
		// it to be refused.
		for (String id : new String[] {"ctt-platform", "client1"}) {
			Account account = new Account();
			account.setId(id);
			account.setEmail(id + "@example.com");
			account.setPublicKey(id + "-key");
			account.setPrivateKey(id + "-secret");
			// valueOf needs the exact constant name, such as SQS; any other text throws
			// IllegalArgumentException in the first pass, before anything is saved.
			account.setQueueType(QueueType.valueOf(args[0]));
			account.setStorageType(StorageType.valueOf(args[1]));
			accounts.saveAccount(account);
			// Endpoint and bucket are never set above, so they print null unless saveAccount fills
			// them in on this same object.
			System.out.println("Saved " + id + ": queue " + account.getQueueEndpoint() + ", bucket " + account.getStorageBucket());
		}
		Account client = accounts.findAccount("client1");
		System.out.println("Found client1: " + client.getEmail() + ", " + client.getQueueType() + " queue " + client.getQueueEndpoint()
				+ ", " + client.getStorageType() + " bucket " + client.getStorageBucket());
		accounts.findAllAccounts().forEach(account -> System.out.println("Listed: " + account.getId()));
		accounts.removeAccount("client1");
		accounts.removeAccount("ctt-platform");
		System.out.println("Removed client1 and ctt-platform; accounts left: " + accounts.findAllAccounts().size());
		AssetMap assets = injector.getInstance(AssetMap.class);
		assets.put("asset1", new AssetMapping("asset1", "project1", "connector1"));
		assets.save();
		System.out.println("Saved asset mapping asset1 in ./data/assetMap.xml");
		System.out.println("Languages: " + injector.getInstance(LanguageList.class).getLanguages());
	}

}
