package ru.seltevo.bgbilling.kernel.container.ws.server;

import ru.seltevo.common.ParameterMap;

/**
 * Клиент веб-сервисов других серверов, созданный по параметрам сервера.
 */
public class WSClient
{
	public WSClient( ParameterMap setup )
	{
	}
}
