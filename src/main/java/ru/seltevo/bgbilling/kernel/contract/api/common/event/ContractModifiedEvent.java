/*
 * Signals a change to a contract; the constructor takes the user first and passes 0, the contract
 * and the user on to Event.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Событие изменения договора.
 */
public class ContractModifiedEvent
	extends Event
{
	public ContractModifiedEvent( int userId, int contractId )
	{
		super( 0, contractId, userId );
	}
}
