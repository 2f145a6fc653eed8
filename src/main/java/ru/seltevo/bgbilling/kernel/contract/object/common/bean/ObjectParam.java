package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Параметр объекта договора; typeId - код типа параметра (EntitySpecAttrType).
 */
public class ObjectParam
	extends IdTitle
{
	private int typeId;

	public int getTypeId()
	{
		return typeId;
	}

	public void setTypeId( int typeId )
	{
		this.typeId = typeId;
	}
}
