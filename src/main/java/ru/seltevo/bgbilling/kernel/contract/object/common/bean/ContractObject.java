/*
 * Data bean for a contract object: its owning contract, status, type, validity period, position in
 * the list, entity spec and attribute values. setId and setTitle are overridden only to narrow
 * their return type, so a chain of setters keeps the ContractObject type. No setter validates its
 * input.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import java.util.Date;
import java.util.Map;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Объект договора (строка таблицы object): принадлежит договору cid, имеет тип, период
 * действия и позицию в списке объектов договора.
 */
public class ContractObject
	extends IdTitle
{
	private int contractId;
	/**
	 * ObjectEditor reads -1 as "follows the contract's status". Any other value is a status id.
	 */
	private int status;
	/**
	 * Id of the ObjectType, which ObjectEditor resolves with objectTypeGet.
	 */
	private int typeId;
	private Date dateFrom;
	private Date dateTo;
	private int position;
	private int entitySpecId;
	/**
	 * Null until it is set. The getter returns the stored map itself.
	 */
	private Map<Integer, EntityAttr> entityAttributes;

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

	/**
	 * Спецификация сущности объекта.
	 */
	public int getEntitySpecId()
	{
		return entitySpecId;
	}

	public ContractObject setEntitySpecId( int entitySpecId )
	{
		this.entitySpecId = entitySpecId;
		return this;
	}

	/**
	 * Значения атрибутов объекта по кодам атрибутов.
	 */
	public Map<Integer, EntityAttr> getEntityAttributes()
	{
		return entityAttributes;
	}

	public ContractObject setEntityAttributes( Map<Integer, EntityAttr> entityAttributes )
	{
		this.entityAttributes = entityAttributes;
		return this;
	}
}
