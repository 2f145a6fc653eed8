/*
 * Reports a contract's new limit as a BigDecimal; no operator is recorded, and the user argument
 * passed up is 0.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменён лимит договора; limit - новое значение.
 */
public class LimitChangedEvent
	extends Event
{
	private final BigDecimal limit;

	public LimitChangedEvent( int contractId, BigDecimal limit )
	{
		super( 0, contractId, 0 );
		this.limit = limit;
	}

	public BigDecimal getLimit()
	{
		return limit;
	}
}
