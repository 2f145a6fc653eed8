/*
 * Event that carries the added or changed link; the super call passes 0, -1, 0 like the deletion
 * event, and getLink returns the link given to the constructor.
 */
package ru.seltevo.bgbilling.kernel.script.server.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;

/**
 * Связь события со скриптом добавлена или изменена.
 */
public class EventScriptLinkModifiedEvent
	extends Event
{
	private final EventScriptLink link;

	public EventScriptLinkModifiedEvent( EventScriptLink link )
	{
		super( 0, -1, 0 );
		this.link = link;
	}

	public EventScriptLink getLink()
	{
		return link;
	}
}
