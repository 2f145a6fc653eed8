/*
 * Event raised after a contract object is deleted, with the removed object and the acting user.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Объект договора удалён.
 */
public class ContractDeleteObjectEvent
	extends Event
{
	private final ContractObject contractObject;

	public ContractDeleteObjectEvent( int userId, ContractObject contractObject )
	{
		// The contract id is read from the object, so contractObject must not be null; the module
		// is 0.
		super( 0, contractObject.getContractId(), userId );
		this.contractObject = contractObject;
	}

	public ContractObject getContractObject()
	{
		return contractObject;
	}
}
