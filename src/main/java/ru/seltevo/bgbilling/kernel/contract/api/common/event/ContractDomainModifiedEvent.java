/*
 * Signals that a contract moved from one domain to another, keeping both domain ids in final
 * fields set once in the constructor. It passes 0 as the first Event argument, followed by the
 * contract and the user.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Событие смены домена договора.
 */
public class ContractDomainModifiedEvent
	extends Event
{
	private final int oldDomainId;
	private final int domainId;

	/**
	 * Unlike ContractModifiedEvent, this constructor takes the contract id before the user id.
	 */
	public ContractDomainModifiedEvent( int contractId, int oldDomainId, int domainId, int userId )
	{
		super( 0, contractId, userId );
		this.oldDomainId = oldDomainId;
		this.domainId = domainId;
	}

	/**
	 * Домен договора до изменения.
	 */
	public int getOldDomainId()
	{
		return oldDomainId;
	}

	/**
	 * Новый домен договора.
	 */
	public int getDomainId()
	{
		return domainId;
	}
}
