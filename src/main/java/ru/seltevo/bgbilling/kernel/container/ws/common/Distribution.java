package ru.seltevo.bgbilling.kernel.container.ws.common;

import ru.seltevo.common.ParameterMap;

/**
 * Сведения о поставке сервера. {@link ru.seltevo.bgbilling.server.util.Setup} создаёт их по своим
 * параметрам и отдаёт через getDistribution(); сведений в них пока нет, их никто не читает.
 */
public class Distribution
{
	/**
	 * Takes the setup parameters but keeps nothing from them.
	 */
	public Distribution( ParameterMap setup )
	{
	}
}
