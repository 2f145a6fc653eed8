/*
 * A callback that receives an event of type E and its context; it may throw any exception.
 */
package ru.seltevo.bgbilling.kernel.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Слушатель событий сервера.
 */
public interface EventListener<E extends Event>
{
	public void notify( E e, EventListenerContext ctx )
		throws Exception;
}
