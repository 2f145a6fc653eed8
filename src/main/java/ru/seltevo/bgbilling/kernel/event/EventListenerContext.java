package ru.seltevo.bgbilling.kernel.event;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Контекст, в котором слушатель получает событие: модуль события и своё соединение из пула,
 * взятое при первом обращении; изменения слушателя фиксируются, когда он отработал без ошибки.
 */
public class EventListenerContext
	extends ServerContext
{
	public EventListenerContext( int moduleId )
	{
		// Every delivery gets a new context for the event's module.
		super( Setup.getSetup(), moduleId, 0 );
	}
}
