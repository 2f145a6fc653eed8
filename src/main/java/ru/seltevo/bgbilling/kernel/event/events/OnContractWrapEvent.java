package ru.seltevo.bgbilling.kernel.event.events;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Договор переоформлен: его данные с даты dateOpen перенесены в новый договор newContractId.
 */
public class OnContractWrapEvent
	extends Event
{
	private final int newContractId;
	private final Date dateOpen;

	public OnContractWrapEvent( int contractId, int newContractId, Date dateOpen )
	{
		// contractId is the old contract; no operator is carried, so the user is 0.
		super( 0, contractId, 0 );
		this.newContractId = newContractId;
		this.dateOpen = dateOpen;
	}

	public int getNewContractId()
	{
		return newContractId;
	}

	public Date getDateOpen()
	{
		return dateOpen;
	}
}
