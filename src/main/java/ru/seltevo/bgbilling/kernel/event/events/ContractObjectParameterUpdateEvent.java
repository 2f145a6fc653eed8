package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Параметр объекта договора изменён.
 */
public class ContractObjectParameterUpdateEvent
	extends Event
{
	private final EntityAttr entityAttr;

	public ContractObjectParameterUpdateEvent( int userId, int contractId, EntityAttr entityAttr )
	{
		// contractId is passed separately, not taken from entityAttr.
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
}
