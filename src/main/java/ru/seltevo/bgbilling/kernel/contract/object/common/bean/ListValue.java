package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Значение из справочника значений списковых параметров объектов.
 */
public class ListValue
	extends IdTitle
{
	/** Списковый параметр, которому принадлежит значение. */
	private int paramId;

	public int getParamId()
	{
		return paramId;
	}

	/**
	 * Returns this for chaining, unlike the setters of ObjectParam.
	 */
	public ListValue setParamId( int paramId )
	{
		this.paramId = paramId;
		return this;
	}
}
