package ru.seltevo.bgbilling.client.util;

import ru.seltevo.common.Preferences;

/**
 * Настройки клиента: бандл "client" (файл client.properties рабочего каталога клиента); без файла
 * действуют значения по умолчанию.
 */
public class ClientSetup
	extends Preferences
{
	private static final ClientSetup instance = new ClientSetup();

	private ClientSetup()
	{
		super( "client" );
	}

	public static ClientSetup getInstance()
	{
		return instance;
	}
}
