/*
 * Link that pairs an object type id with a parameter id. The chained setters let a pair be built
 * in one expression, and nothing here rejects duplicate or zero ids.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

/**
 * Привязка параметра к типу объекта (элемент списка параметров типа).
 */
public class ObjectParamType
{
	private int typeId;
	private int paramId;

	public int getTypeId()
	{
		return typeId;
	}

	public ObjectParamType setTypeId( int typeId )
	{
		this.typeId = typeId;
		return this;
	}

	public int getParamId()
	{
		return paramId;
	}

	public ObjectParamType setParamId( int paramId )
	{
		this.paramId = paramId;
		return this;
	}
}
