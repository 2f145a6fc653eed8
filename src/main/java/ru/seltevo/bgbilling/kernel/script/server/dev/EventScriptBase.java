package ru.seltevo.bgbilling.kernel.script.server.dev;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Базовый класс связи: сам ничего не делает, так что связь с ним только выполняет свой скрипт;
 * наследник переопределяет {@link #onEvent(Event, Setup, ConnectionSet)}.
 */
public class EventScriptBase<E extends Event>
	extends BGLogger
	implements EventScript<E>
{
	/**
	 * The body is empty: nothing is written through connectionSet here and nothing is thrown.
	 */
	@Override
	public void onEvent( E event, Setup setup, ConnectionSet connectionSet )
		throws Exception
	{
	}
}
