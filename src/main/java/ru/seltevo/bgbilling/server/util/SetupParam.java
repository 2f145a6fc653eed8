package ru.seltevo.bgbilling.server.util;

import ru.seltevo.common.ParameterMap;

/**
 * Чтение отдельных параметров сервера.
 */
public class SetupParam
{
	/**
	 * Имя приложения (параметр "application.name"): его ключи "имя.ключ" перекрывают общие; null,
	 * если не задано.
	 */
	public static String getApplicationName( ParameterMap setup )
	{
		// An empty value is returned as is. Only a missing key gives null.
		return setup.get( "application.name", null );
	}
}
