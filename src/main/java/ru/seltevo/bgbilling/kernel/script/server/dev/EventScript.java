package ru.seltevo.bgbilling.kernel.script.server.dev;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Класс связи события со скриптом: получает событие связи. Изменения на соединениях
 * connectionSet фиксируются, если обработка событий прошла без ошибки.
 */
public interface EventScript<E extends Event>
{
	/**
	 * Any exception counts as failed processing, so changes made on connectionSet are not
	 * committed.
	 */
	public void onEvent( E event, Setup setup, ConnectionSet connectionSet )
		throws Exception;
}
