/*
 * Describes a contract linked to a customer: its id, title, comment and the customer account it
 * falls under. Every setter returns this for chaining and none checks its input, so a null title
 * or account 0 is kept as given.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer;

/**
 * Договор, привязанный к контрагенту, со счётом контрагента.
 */
public class CustomerContract
{
	private int contractId;
	private String title;
	private String comment;
	private long account;

	public int getContractId()
	{
		return contractId;
	}

	public CustomerContract setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public String getTitle()
	{
		return title;
	}

	public CustomerContract setTitle( String title )
	{
		this.title = title;
		return this;
	}

	public String getComment()
	{
		return comment;
	}

	public CustomerContract setComment( String comment )
	{
		this.comment = comment;
		return this;
	}

	public long getAccount()
	{
		return account;
	}

	public CustomerContract setAccount( long account )
	{
		this.account = account;
		return this;
	}
}
