package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import java.util.Date;

import ru.seltevo.common.model.IdTitle;

/**
 * Объект договора (строка таблицы object): принадлежит договору cid, имеет тип, период
 * действия и позицию в списке объектов договора.
 */
public class ContractObject
	extends IdTitle
{
	private int contractId;
	private int status;
	private int typeId;
	private Date dateFrom;
	private Date dateTo;
	private int position;

	@Override
	public ContractObject setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public ContractObject setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}

	public int getContractId()
	{
		return contractId;
	}

	public ContractObject setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public int getStatus()
	{
		return status;
	}

	public ContractObject setStatus( int status )
	{
		this.status = status;
		return this;
	}

	public int getTypeId()
	{
		return typeId;
	}

	public ContractObject setTypeId( int typeId )
	{
		this.typeId = typeId;
		return this;
	}

	/**
	 * Начало периода действия; null - без ограничения.
	 */
	public Date getDateFrom()
	{
		return dateFrom;
	}

	public ContractObject setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
		return this;
	}

	/**
	 * Окончание периода действия; null - без ограничения.
	 */
	public Date getDateTo()
	{
		return dateTo;
	}

	public ContractObject setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
		return this;
	}

	public int getPosition()
	{
		return position;
	}

	public ContractObject setPosition( int position )
	{
		this.position = position;
		return this;
	}
}
