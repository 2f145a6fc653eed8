package ru.seltevo.common.localize;

import ru.seltevo.common.ParameterMap;

/**
 * Локали сервера. Код сервера локаль пока не читает, поэтому настраивать при запуске нечего.
 */
public class Localizer
{
	/**
	 * setup is not read, so calling this has no effect and its place in startup does not matter.
	 */
	public static void initLocales( ParameterMap setup )
	{
	}
}
