/*
 * Represents one service attached to a contract over a period from dateFrom to dateTo, with a
 * comment and a service title. Setters return this for chaining, and clone returns a copy already
 * typed as ContractService, so a row can be duplicated and then changed through the same setters.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Услуга договора (строка таблицы contract_service).
 */
public class ContractService
	extends Id
	implements Cloneable
{
	private int contractId;
	private int serviceId;
	private Date dateFrom;
	private Date dateTo;
	private String comment;
	private String serviceTitle;

	@Override
	public ContractService setId( int id )
	{
		super.setId( id );
		return this;
	}

	public int getContractId()
	{
		return contractId;
	}

	public ContractService setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public int getServiceId()
	{
		return serviceId;
	}

	public ContractService setServiceId( int serviceId )
	{
		this.serviceId = serviceId;
		return this;
	}

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public ContractService setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
		return this;
	}

	public Date getDateTo()
	{
		return dateTo;
	}

	public ContractService setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
		return this;
	}

	public String getComment()
	{
		return comment;
	}

	public ContractService setComment( String comment )
	{
		this.comment = comment;
		return this;
	}

	public ContractService setServiceTitle( String serviceTitle )
	{
		this.serviceTitle = serviceTitle;
		return this;
	}

	/**
	 * Копия услуги с теми же полями.
	 */
	@Override
	public ContractService clone()
	{
		try
		{
			return (ContractService)super.clone();
		}
		catch( CloneNotSupportedException e )
		{
			// Object.clone throws this only for classes that do not implement Cloneable, which
			// this one does; wrapping it in IllegalStateException keeps the checked exception out
			// of the override's signature.
			throw new IllegalStateException( e );
		}
	}
}
