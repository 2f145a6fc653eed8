/*
 * A contract-object parameter in the form of an entity spec attribute. It adds only the history
 * flag to AbstractSpecAttr. The setId, setTitle, setType and setComment overrides call the parent
 * and return this as ObjectParameterGroupAttr, so a chained build keeps the subclass type and can
 * end with setHistory.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;

/**
 * Параметр объектов договора (таблица object_param) как атрибут сущности; type - код
 * EntitySpecAttrType.
 */
public class ObjectParameterGroupAttr
	extends AbstractSpecAttr
{
	/** Вести историю значений. */
	private boolean history;

	@Override
	public ObjectParameterGroupAttr setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public ObjectParameterGroupAttr setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}

	@Override
	public ObjectParameterGroupAttr setType( int type )
	{
		super.setType( type );
		return this;
	}

	@Override
	public ObjectParameterGroupAttr setComment( String comment )
	{
		super.setComment( comment );
		return this;
	}

	public boolean isHistory()
	{
		return history;
	}

	/**
	 * Defaults to false when not set.
	 */
	public ObjectParameterGroupAttr setHistory( boolean history )
	{
		this.history = history;
		return this;
	}
}
