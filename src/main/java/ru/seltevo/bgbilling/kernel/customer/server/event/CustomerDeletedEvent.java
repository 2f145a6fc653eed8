/*
 * Event for a deleted customer; the acting user goes to the Event base, the customer id only to
 * this class.
 */
package ru.seltevo.bgbilling.kernel.customer.server.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Удалён контрагент.
 */
public class CustomerDeletedEvent
	extends Event
{
	private final int customerId;

	public CustomerDeletedEvent( int customerId, int userId )
	{
		super( 0, -1, userId );
		this.customerId = customerId;
	}

	public int getCustomerId()
	{
		return customerId;
	}
}
