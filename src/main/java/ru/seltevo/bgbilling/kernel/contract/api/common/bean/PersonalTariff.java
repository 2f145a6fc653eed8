/*
 * Holds one personal tariff of a contract: id and title from IdTitle, the contract, the tariff
 * tree it uses and its bounds date1 and date2. Setters return this for chaining and store values
 * as given.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.Calendar;

import ru.seltevo.common.model.IdTitle;

/**
 * Персональный тариф договора: собственное дерево тарифа договора (treeId) на период date1 - date2
 * (пустая граница - период открыт с этой стороны).
 */
public class PersonalTariff
	extends IdTitle
{
	private int contractId;
	/**
	 * Calendar is mutable and stored by reference, so changing the passed Calendar afterwards also
	 * moves this tariff's bound.
	 */
	private Calendar date1;
	private Calendar date2;
	private int treeId;

	@Override
	public PersonalTariff setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public PersonalTariff setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}

	public int getContractId()
	{
		return contractId;
	}

	public PersonalTariff setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public Calendar getDate1()
	{
		return date1;
	}

	public PersonalTariff setDate1( Calendar date1 )
	{
		this.date1 = date1;
		return this;
	}

	public Calendar getDate2()
	{
		return date2;
	}

	public PersonalTariff setDate2( Calendar date2 )
	{
		this.date2 = date2;
		return this;
	}

	public int getTreeId()
	{
		return treeId;
	}

	public PersonalTariff setTreeId( int treeId )
	{
		this.treeId = treeId;
		return this;
	}
}
