package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

/**
 * Привязка параметра к типу объекта (элемент списка параметров типа).
 */
public class ObjectParamType
{
	private int paramId;

	public int getParamId()
	{
		return paramId;
	}

	public void setParamId( int paramId )
	{
		this.paramId = paramId;
	}
}
