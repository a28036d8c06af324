package com.evmeto.service.event;

import com.evmeto.model.event.Account;
import com.evmeto.service.event.impl.AccountManagerImpl;
import com.google.inject.ImplementedBy;

import java.util.List;

/**
 * Guice injects AccountManagerImpl wherever this interface is requested and no explicit binding
 * overrides it. Accounts are identified by their id string, and unknown ids surface as
 * EventServiceException.
 */
@ImplementedBy(value=AccountManagerImpl.class)
public interface AccountManager {

	/**
	 * Find and return the specified account.
	 * 
	 * @param the account id
	 * @return the account
	 * @throws EventServiceException
	 */
	public Account findAccount(String accountId) throws EventServiceException;


	/**
	 * Find and return all the accounts.
	 * 
	 * @return the account list
	 */
	public List<Account> findAllAccounts();


	/**
	 * Save the specified account.
	 * 
	 * @param the account
	 * @return the saved account
	 * @throws EventServiceException
	 */
	public Account saveAccount(Account account) throws EventServiceException;


	/**
	 * Remove the specified account.
	 * 
	 * @param the account id
	 * @throws EventServiceException
	 */
	public void removeAccount(String accountId) throws EventServiceException;

}
