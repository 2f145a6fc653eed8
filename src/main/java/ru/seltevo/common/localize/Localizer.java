package ru.seltevo.common.localize;

import java.util.Locale;

import ru.seltevo.common.ParameterMap;

/**
 * Локаль сервера, задаётся параметром "locale" (по умолчанию "ru").
 */
public class Localizer
{
	private static Locale locale = Locale.forLanguageTag( "ru" );

	public static void initLocales( ParameterMap setup )
	{
		locale = Locale.forLanguageTag( setup.get( "locale", "ru" ) );
	}
}
