/*
 * Collects, for a named extension point, the client-side extension elements of installed plugins
 * and pairs each with a client plugin object. The plugin list comes from the kernel module service
 * on first use and is cached, so later calls make no remote request. If that request fails, the
 * error is logged and an empty list is used without caching, so the next call tries again. Access
 * goes through the single shared instance.
 */
package ru.seltevo.bgbilling.kernel.plugin.client;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;

/**
 * Плагины клиента: установленные на сервере плагины и их расширения из module.xml клиентского
 * пакета. Список плагинов читается с сервера при первом обращении.
 */
public class BGPluginManagerClient
{
	private static final Logger log = LogManager.getLogger();
	private static final BGPluginManagerClient manager = new BGPluginManagerClient();

	/**
	 * Null until the first successful fetch; once set it is never replaced.
	 */
	private List<BGInstalledModule> plugins;

	public static BGPluginManagerClient getManager()
	{
		return manager;
	}

	/**
	 * Расширения плагинов для точки point; enabledOnly=true - только включённых плагинов.
	 */
	public List<BGPlugInElement> getExtensions( String point, boolean enabledOnly )
	{
		List<BGPlugInElement> result = new ArrayList<>();
		for( BGInstalledModule installedModule : getPlugins() )
		{
			if( enabledOnly && !installedModule.isEnabled() )
			{
				continue;
			}
			// A failure reading one plugin's extension map is logged and that plugin is skipped,
			// so the other plugins still contribute.
			try
			{
				Element element = installedModule.getClientExtensionMap().get( point );
				if( element != null )
				{
					// A new BGPluginClient is made on each call, so its lazily loaded resource
					// bundle is not shared between calls.
					result.add( new BGPlugInElement( new BGPluginClient( installedModule ), element ) );
				}
			}
			catch( Exception e )
			{
				log.error( "Plugin " + installedModule.getName() + ": " + e.getMessage(), e );
			}
		}
		return result;
	}

	/**
	 * Synchronized so that concurrent first calls wait for a single fetch.
	 */
	private synchronized List<BGInstalledModule> getPlugins()
	{
		if( plugins == null )
		{
			try
			{
				plugins = new ClientContext( "kernel", 0, 0, "" ).getPort( ModuleService.class ).installedPluginList();
			}
			catch( Exception e )
			{
				log.error( e.getMessage(), e );
				// Leaving plugins null makes the next call retry the fetch.
				return List.of();
			}
		}
		return plugins;
	}
}
