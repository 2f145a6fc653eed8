/*
 * Presents one row of a contract's combined tariff list, where ordinary plan records and personal
 * tariffs share the same shape and are told apart by the personal flag. It carries the id and
 * title from IdTitle, the period bounds, the id of the replaced record and whether the customer
 * may cancel. Setters return this for chaining; no field is derived from another, so personal and
 * canCancel must be set by whoever builds the row.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.Date;

import ru.seltevo.common.model.IdTitle;

/**
 * Тариф договора в общем списке: запись тарифного плана договора или персональный тариф
 * (personal), с названием и периодом.
 */
public class ContractTariffEntry
	extends IdTitle
{
	private Date dateFrom;
	private Date dateTo;
	private boolean personal;
	private int replacedFromContractTariffId;
	/** Клиент может отменить смену тарифа, которая ещё не началась. */
	private boolean canCancel;

	@Override
	public ContractTariffEntry setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public ContractTariffEntry setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public ContractTariffEntry setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
		return this;
	}

	public Date getDateTo()
	{
		return dateTo;
	}

	public ContractTariffEntry setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
		return this;
	}

	public boolean isPersonal()
	{
		return personal;
	}

	public ContractTariffEntry setPersonal( boolean personal )
	{
		this.personal = personal;
		return this;
	}

	public int getReplacedFromContractTariffId()
	{
		return replacedFromContractTariffId;
	}

	public ContractTariffEntry setReplacedFromContractTariffId( int replacedFromContractTariffId )
	{
		this.replacedFromContractTariffId = replacedFromContractTariffId;
		return this;
	}

	public boolean isCanCancel()
	{
		return canCancel;
	}

	public ContractTariffEntry setCanCancel( boolean canCancel )
	{
		this.canCancel = canCancel;
		return this;
	}
}
