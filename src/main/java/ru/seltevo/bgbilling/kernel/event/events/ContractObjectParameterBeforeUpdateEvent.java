package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Проверка перед изменением параметра объекта договора: обработчик запрещает изменение, установив
 * текст ошибки.
 */
public class ContractObjectParameterBeforeUpdateEvent
	extends Event
{
	private final EntityAttr entityAttr;
	/**
	 * Null means the change is allowed.
	 */
	private String error;

	public ContractObjectParameterBeforeUpdateEvent( int userId, int contractId, EntityAttr entityAttr )
	{
		super( 0, contractId, userId );
		this.entityAttr = entityAttr;
	}

	/**
	 * Новое значение параметра: код объекта, код параметра и значение.
	 */
	public EntityAttr getEntityAttr()
	{
		return entityAttr;
	}

	public String getError()
	{
		return error;
	}

	public void setError( String error )
	{
		this.error = error;
	}
}
