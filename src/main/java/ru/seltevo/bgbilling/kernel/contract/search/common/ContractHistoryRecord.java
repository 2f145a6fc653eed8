/*
 * Records one user's opening of one contract: contract code, user code and last-open time. Setters
 * return this, so a record is built in one chained expression.
 */
package ru.seltevo.bgbilling.kernel.contract.search.common;

import java.util.Date;

/**
 * Запись истории открытия договоров пользователем.
 */
public class ContractHistoryRecord
{
	private int contractId;
	private int userId;
	/** Время последнего открытия. */
	private Date lastOpen;

	public int getContractId()
	{
		return contractId;
	}

	public ContractHistoryRecord setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public int getUserId()
	{
		return userId;
	}

	public ContractHistoryRecord setUserId( int userId )
	{
		this.userId = userId;
		return this;
	}

	public Date getLastOpen()
	{
		return lastOpen;
	}

	public ContractHistoryRecord setLastOpen( Date lastOpen )
	{
		this.lastOpen = lastOpen;
		return this;
	}
}
