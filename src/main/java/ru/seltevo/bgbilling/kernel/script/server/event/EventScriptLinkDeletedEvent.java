package ru.seltevo.bgbilling.kernel.script.server.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Связь события со скриптом с кодом id удалена.
 */
public class EventScriptLinkDeletedEvent
	extends Event
{
	/**
	 * The event carries only the code of the deleted link.
	 */
	private final int id;

	public EventScriptLinkDeletedEvent( int id )
	{
		super( 0, -1, 0 );
		this.id = id;
	}

	public int getId()
	{
		return id;
	}
}
