/*
 * Describes one counter of a contract's tariff: the id and title from IdTitle, the module whose
 * tariff tree holds it, the entity it counts for, and its TariffCounterType. Setters, including
 * the overridden setId and setTitle, return this so a counter can be built in one chained
 * expression.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffCounterType;
import ru.seltevo.common.model.IdTitle;

/**
 * Счётчик тарифа договора: узел дерева тарифа модуля moduleId, который ведёт счётчик, - договора
 * или сущности entityId.
 */
public class ContractTariffCounter
	extends IdTitle
{
	private int moduleId;
	private int entityId;
	/**
	 * Null until set; no default counter type is chosen here.
	 */
	private TariffCounterType counterType;

	@Override
	public ContractTariffCounter setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public ContractTariffCounter setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}

	public int getModuleId()
	{
		return moduleId;
	}

	public ContractTariffCounter setModuleId( int moduleId )
	{
		this.moduleId = moduleId;
		return this;
	}

	public int getEntityId()
	{
		return entityId;
	}

	public ContractTariffCounter setEntityId( int entityId )
	{
		this.entityId = entityId;
		return this;
	}

	public TariffCounterType getCounterType()
	{
		return counterType;
	}

	public ContractTariffCounter setCounterType( TariffCounterType counterType )
	{
		this.counterType = counterType;
		return this;
	}
}
