package ru.seltevo.bgbilling.kernel.container.ws.server;

import ru.seltevo.common.ParameterMap;

/**
 * Клиент веб-сервисов других серверов. {@link ru.seltevo.bgbilling.server.util.Setup} создаёт его по
 * своим параметрам и отдаёт через getWSClient(); вызовов через него пока нет.
 */
public class WSClient
{
	/**
	 * Takes the setup parameters but keeps nothing from them.
	 */
	public WSClient( ParameterMap setup )
	{
	}
}
