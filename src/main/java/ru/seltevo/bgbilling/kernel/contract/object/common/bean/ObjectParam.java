/*
 * Mutable definition of a contract-object parameter: a type code, a comment and a flag for keeping
 * value history, on top of the id and title inherited from IdTitle. Its setters return void,
 * unlike the chained setters of ObjectParamType.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Параметр объекта договора; typeId - код типа параметра (EntitySpecAttrType).
 */
public class ObjectParam
	extends IdTitle
{
	private int typeId;
	private String comment;
	/** Вести историю значений. */
	private boolean history;

	public int getTypeId()
	{
		return typeId;
	}

	public void setTypeId( int typeId )
	{
		this.typeId = typeId;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public boolean isHistory()
	{
		return history;
	}

	public void setHistory( boolean history )
	{
		this.history = history;
	}
}
