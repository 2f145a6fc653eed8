/*
 * Loads one module's parameters from module_config into the map read by Preferences; a database
 * error is only logged.
 */
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.util.HashMap;

import ru.seltevo.common.Preferences;

/**
 * Настроечные параметры модуля, прочитанные из БД.
 */
public class ModuleSetup
	extends Preferences
{
	public ModuleSetup( Connection con, int moduleId )
	{
		super( new HashMap<>() );
		DefaultServerSetup.loadModuleSetup( con, moduleId, data );
	}
}
