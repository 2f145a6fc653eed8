/*
 * Announces the contract's new current status; the contract id is read from the status object
 * rather than passed separately, so status must not be null.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Текущий статус договора сменился на status.
 */
public class ContractStatusChangedTopicEvent
	extends Event
{
	private final ContractStatus status;

	public ContractStatusChangedTopicEvent( int userId, ContractStatus status )
	{
		super( 0, status.getContractId(), userId );
		this.status = status;
	}

	public ContractStatus getStatus()
	{
		return status;
	}
}
