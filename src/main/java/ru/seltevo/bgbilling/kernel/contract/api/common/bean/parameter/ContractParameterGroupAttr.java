/*
 * Extends AbstractSpecAttr with the settings of one contract parameter: sort order, whether value
 * history is kept, customer read and write rights, and whether it is always shown. Each setter
 * here returns this typed as this class, so these settings can be chained after construction.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;

/**
 * Параметр договора (таблица contract_parameters_pref).
 */
public class ContractParameterGroupAttr
	extends AbstractSpecAttr
{
	/** Порядок сортировки. */
	private int order;
	/** Вести историю значений. */
	private boolean history;
	/** Абонент может изменять значение. */
	private boolean customerWrite;
	/** Абонент видит значение. */
	private boolean customerRead;
	/** Параметр показывается всегда. */
	private boolean alwaysVisible;

	/**
	 * A plain int with no range check; a new attribute has order 0.
	 */
	public int getOrder()
	{
		return order;
	}

	public ContractParameterGroupAttr setOrder( int order )
	{
		this.order = order;
		return this;
	}

	public boolean isHistory()
	{
		return history;
	}

	public ContractParameterGroupAttr setHistory( boolean history )
	{
		this.history = history;
		return this;
	}

	public boolean isCustomerWrite()
	{
		return customerWrite;
	}

	/**
	 * customerWrite and customerRead are separate flags; nothing here keeps write from being true
	 * while read is false.
	 */
	public ContractParameterGroupAttr setCustomerWrite( boolean customerWrite )
	{
		this.customerWrite = customerWrite;
		return this;
	}

	public boolean isCustomerRead()
	{
		return customerRead;
	}

	public ContractParameterGroupAttr setCustomerRead( boolean customerRead )
	{
		this.customerRead = customerRead;
		return this;
	}

	public boolean isAlwaysVisible()
	{
		return alwaysVisible;
	}

	public ContractParameterGroupAttr setAlwaysVisible( boolean alwaysVisible )
	{
		this.alwaysVisible = alwaysVisible;
		return this;
	}
}
