/*
 * Models one tariff plan assignment of a contract for a period, with tariff group, position,
 * comment, the module entity it belongs to and the record it replaced. Chained setters build or
 * edit a record, and from() makes a new record that shares every plain field with its source but
 * has its own Period object. A fresh instance has a non-null empty Period, while setPeriod accepts
 * null and from() copes with that.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Period;

/**
 * Тарифный план договора на период (таблица contract_tariff): договору или сущности модуля
 * (entityModuleId, entityId; 0 - сам договор).
 */
public class ContractTariff
	extends Id
{
	private int contractId;
	/**
	 * Starts as an empty Period so getPeriod is non-null on a new object; setPeriod may still
	 * replace it with null.
	 */
	private Period period = new Period();
	private int tariffPlanId;
	/** Тарифная группа; -1 - группа договора, 0 - не установлена. */
	private int tariffGroupId;
	private String comment;
	private int position;
	private int entityModuleId;
	private int entityId;
	/** Запись, которую заменила эта при смене тарифа клиентом (0 - нет). */
	private int replacedFromContractTariffId;

	@Override
	public ContractTariff setId( int id )
	{
		super.setId( id );
		return this;
	}

	public int getContractId()
	{
		return contractId;
	}

	public ContractTariff setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public Period getPeriod()
	{
		return period;
	}

	public ContractTariff setPeriod( Period period )
	{
		this.period = period;
		return this;
	}

	public int getTariffPlanId()
	{
		return tariffPlanId;
	}

	public ContractTariff setTariffPlanId( int tariffPlanId )
	{
		this.tariffPlanId = tariffPlanId;
		return this;
	}

	public int getTariffGroupId()
	{
		return tariffGroupId;
	}

	public ContractTariff setTariffGroupId( int tariffGroupId )
	{
		this.tariffGroupId = tariffGroupId;
		return this;
	}

	public String getComment()
	{
		return comment;
	}

	public ContractTariff setComment( String comment )
	{
		this.comment = comment;
		return this;
	}

	public int getPosition()
	{
		return position;
	}

	public ContractTariff setPosition( int position )
	{
		this.position = position;
		return this;
	}

	public int getEntityModuleId()
	{
		return entityModuleId;
	}

	public ContractTariff setEntityModuleId( int entityModuleId )
	{
		this.entityModuleId = entityModuleId;
		return this;
	}

	public int getEntityId()
	{
		return entityId;
	}

	public ContractTariff setEntityId( int entityId )
	{
		this.entityId = entityId;
		return this;
	}

	public int getReplacedFromContractTariffId()
	{
		return replacedFromContractTariffId;
	}

	public ContractTariff setReplacedFromContractTariffId( int replacedFromContractTariffId )
	{
		this.replacedFromContractTariffId = replacedFromContractTariffId;
		return this;
	}

	/**
	 * Новая запись (без кода) с полями записи contractTariff и копией её периода.
	 */
	public static ContractTariff from( ContractTariff contractTariff )
	{
		// Read once, so the null check and the copy use the same object.
		Period period = contractTariff.getPeriod();
		// The id is not copied, so the result keeps the default id of a new object; the Period is
		// rebuilt from its two dates, so edits to the copy's Period object do not touch the
		// source's, and a null period becomes a fresh empty Period. For example, a source with id
		// 15, plan 3 and group -1 yields a record with plan 3, group -1, a new Period with the
		// same bounds and no id set.
		return new ContractTariff()
			.setContractId( contractTariff.getContractId() )
			.setPeriod( period != null ? new Period( period.getDateFrom(), period.getDateTo() ) : new Period() )
			.setTariffPlanId( contractTariff.getTariffPlanId() )
			.setTariffGroupId( contractTariff.getTariffGroupId() )
			.setComment( contractTariff.getComment() )
			.setPosition( contractTariff.getPosition() )
			.setEntityModuleId( contractTariff.getEntityModuleId() )
			.setEntityId( contractTariff.getEntityId() )
			.setReplacedFromContractTariffId( contractTariff.getReplacedFromContractTariffId() );
	}
}
