package ru.seltevo.bgbilling.kernel.plugin.client;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugin;

/**
 * Клиентская часть плагина. Строки ресурсов плагина - бандл "module" его клиентского пакета
 * (module.properties рядом с module.xml).
 */
public class BGPluginClient
	extends BGPlugin
{
	private ResourceBundle resources;

	public BGPluginClient( BGInstalledModule installedModule )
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
			// A failed lookup leaves resources null, so every later call tries the bundle again.
			if( resources == null )
			{
				resources = ResourceBundle.getBundle( getInstalledModule().getPackageClient() + ".module" );
			}
			return resources.getString( key );
		}
		catch( MissingResourceException | NullPointerException e )
		{
			return key;
		}
	}
}
