/*
 * Immutable notice that a contract parameter changed, holding the parameter id and its new value
 * as an EntityAttr.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Параметр договора изменён.
 */
public class ContractParamChangedEvent
	extends Event
{
	private final int parameterId;
	private final EntityAttr entityAttr;

	public ContractParamChangedEvent( int userId, int contractId, int parameterId, EntityAttr entityAttr )
	{
		// The constructor takes userId before contractId but passes them up in the opposite order.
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
}
