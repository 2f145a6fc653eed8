/*
 * Event published before a contract parameter changes. It carries the parameter id and the new
 * value for listeners. error starts as null; a listener that sets it blocks the change.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Проверка перед изменением параметра договора: обработчик запрещает изменение, установив текст
 * ошибки.
 */
public class ContractParamBeforeChangeEvent
	extends Event
{
	private final int parameterId;
	private final EntityAttr entityAttr;
	/**
	 * Null until a listener sets it.
	 */
	private String error;

	public ContractParamBeforeChangeEvent( int userId, int contractId, int parameterId, EntityAttr entityAttr )
	{
		super( 0, contractId, userId );
		this.parameterId = parameterId;
		this.entityAttr = entityAttr;
	}

	public int getParameterId()
	{
		return parameterId;
	}

	/**
	 * Новое значение параметра.
	 */
	public EntityAttr getEntityAttr()
	{
		return entityAttr;
	}

	public String getError()
	{
		return error;
	}

	/**
	 * A plain setter: a later listener can overwrite an earlier listener's error, or clear it with
	 * null.
	 */
	public void setError( String error )
	{
		this.error = error;
	}
}
