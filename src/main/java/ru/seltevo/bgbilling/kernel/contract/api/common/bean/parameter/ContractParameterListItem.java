package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

import ru.seltevo.common.model.IdTitle;

/**
 * Значение из справочника значений параметра договора типа "список".
 */
public class ContractParameterListItem
	extends IdTitle
{
	/**
	 * Код параметра, которому принадлежит значение.
	 */
	private int parameterId;

	/**
	 * Значение можно выбирать.
	 */
	private boolean inUse;

	/**
	 * Plain void setters, unlike the chained ones elsewhere; calls cannot be chained.
	 */
	public int getParameterId()
	{
		return parameterId;
	}

	public void setParameterId( int parameterId )
	{
		this.parameterId = parameterId;
	}

	public boolean isInUse()
	{
		return inUse;
	}

	public void setInUse( boolean inUse )
	{
		this.inUse = inUse;
	}
}
