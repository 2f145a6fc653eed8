/*
 * Signals only which contract's services changed; it passes 0 both as the first argument and as
 * the user.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменились услуги договора.
 */
public class ContractServicesChangedEvent
	extends Event
{
	public ContractServicesChangedEvent( int contractId )
	{
		super( 0, contractId, 0 );
	}
}
