package ru.seltevo.bgbilling.kernel.event.events.system;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменён лимит договора (событие для обработчиков сервера); limit - новое значение.
 */
public class SystemLimitChangedEvent
	extends Event
{
	private final BigDecimal limit;

	public SystemLimitChangedEvent( int contractId, BigDecimal limit )
	{
		// Same payload as LimitChangedEvent, with no operator: the user is 0 and the module is 0.
		super( 0, contractId, 0 );
		this.limit = limit;
	}

	public BigDecimal getLimit()
	{
		return limit;
	}
}
