/*
 * Records that a contract belongs to a customer over a period, under one of the customer's
 * accounts. The period is a PeriodWithTime and starts null, unlike ContractTariff, whose period
 * starts as an empty object; setters return this for chaining.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer;

import ru.seltevo.common.model.PeriodWithTime;

/**
 * Привязка договора к контрагенту на период (таблица customer_link).
 */
public class CustomerLink
{
	private int customerId;
	private int contractId;
	/** Счёт контрагента. */
	private long customerAccount;
	private PeriodWithTime period;

	public int getCustomerId()
	{
		return customerId;
	}

	public CustomerLink setCustomerId( int customerId )
	{
		this.customerId = customerId;
		return this;
	}

	public int getContractId()
	{
		return contractId;
	}

	public CustomerLink setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public long getCustomerAccount()
	{
		return customerAccount;
	}

	public CustomerLink setCustomerAccount( long customerAccount )
	{
		this.customerAccount = customerAccount;
		return this;
	}

	public PeriodWithTime getPeriod()
	{
		return period;
	}

	public CustomerLink setPeriod( PeriodWithTime period )
	{
		this.period = period;
		return this;
	}
}
