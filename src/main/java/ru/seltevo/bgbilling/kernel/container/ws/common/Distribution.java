package ru.seltevo.bgbilling.kernel.container.ws.common;

import ru.seltevo.common.ParameterMap;

/**
 * Сведения о поставке сервера, созданные по его параметрам.
 */
public class Distribution
{
	public Distribution( ParameterMap setup )
	{
	}
}
