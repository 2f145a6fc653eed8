package ru.seltevo.bgbilling.kernel.event.common;

/**
 * Событие, которое доставляется только слушателям этого сервера.
 */
public abstract class LocalEvent
	extends Event
{
	/**
	 * Only the delivery scope differs from Event.
	 */
	protected LocalEvent( int moduleId, int contractId, int userId )
	{
		super( moduleId, contractId, userId );
	}
}
