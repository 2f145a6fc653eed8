/*
 * Holds the before and after states of one contract status period so a listener can compare them;
 * a listener should test each for null before use, since either side may be absent.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Период статуса договора изменён: добавлен (oldContractStatus - null), изменён или удалён
 * (newContractStatus - null).
 */
public class ContractStatusModifiedEvent
	extends Event
{
	private final ContractStatus oldContractStatus;
	private final ContractStatus newContractStatus;

	/**
	 * Unlike most events here, contractId comes before userId in the parameter list.
	 */
	public ContractStatusModifiedEvent( int contractId, int userId, ContractStatus oldContractStatus, ContractStatus newContractStatus )
	{
		super( 0, contractId, userId );
		this.oldContractStatus = oldContractStatus;
		this.newContractStatus = newContractStatus;
	}

	public ContractStatus getOldContractStatus()
	{
		return oldContractStatus;
	}

	public ContractStatus getNewContractStatus()
	{
		return newContractStatus;
	}
}
