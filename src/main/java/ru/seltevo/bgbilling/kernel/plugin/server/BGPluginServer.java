package ru.seltevo.bgbilling.kernel.plugin.server;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugin;

/**
 * Серверная часть плагина. Строки ресурсов плагина - бандл "module" его серверного пакета
 * (module.properties рядом с module.xml).
 */
public class BGPluginServer
	extends BGPlugin
{
	private ResourceBundle resources;

	public BGPluginServer( BGInstalledModule installedModule )
	{
		super( installedModule );
	}

	/**
	 * Строка ресурсов плагина по ключу; без бандла или ключа - сам ключ.
	 */
	public String getResourceString( String key )
	{
		try
		{
			// The bundle is loaded lazily. If it is missing, resources stays null and the lookup
			// is retried on each call.
			if( resources == null )
			{
				resources = ResourceBundle.getBundle( getInstalledModule().getPackageServer() + ".module" );
			}
			return resources.getString( key );
		}
		catch( MissingResourceException e )
		{
			return key;
		}
	}
}
