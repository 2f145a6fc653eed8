/*
 * Pairs a customer account number with a count of contracts, built either empty and filled by
 * setters or in one step through the two-argument constructor.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer;

/**
 * Счёт контрагента и число договоров, привязанных к нему сейчас; счёт 0 - договоры без счёта.
 */
public class CustomerAccount
{
	/**
	 * A long rather than an int, matching the account fields of CustomerContract and CustomerLink.
	 */
	private long account;
	private int contractCount;

	public CustomerAccount()
	{
	}

	public CustomerAccount( long account, int contractCount )
	{
		this.account = account;
		this.contractCount = contractCount;
	}

	public long getAccount()
	{
		return account;
	}

	public CustomerAccount setAccount( long account )
	{
		this.account = account;
		return this;
	}

	public int getContractCount()
	{
		return contractCount;
	}

	public CustomerAccount setContractCount( int contractCount )
	{
		this.contractCount = contractCount;
		return this;
	}
}
