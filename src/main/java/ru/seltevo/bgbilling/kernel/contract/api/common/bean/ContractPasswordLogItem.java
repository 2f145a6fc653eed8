/*
 * One entry of the contract password change log: which contract, which user and when. No password
 * value is held.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.Date;

/**
 * Запись журнала смены пароля договора: кто и когда сменил пароль.
 */
public class ContractPasswordLogItem
{
	/**
	 * Stored as the very Date passed in. It is a java.util.Date, unlike the LocalDateTime in
	 * ContractNote.
	 */
	private Date datetime;
	private int contractId;
	private int userId;

	public Date getDatetime()
	{
		return datetime;
	}

	public ContractPasswordLogItem setDatetime( Date datetime )
	{
		this.datetime = datetime;
		return this;
	}

	public int getContractId()
	{
		return contractId;
	}

	public ContractPasswordLogItem setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public int getUserId()
	{
		return userId;
	}

	public ContractPasswordLogItem setUserId( int userId )
	{
		this.userId = userId;
		return this;
	}
}
