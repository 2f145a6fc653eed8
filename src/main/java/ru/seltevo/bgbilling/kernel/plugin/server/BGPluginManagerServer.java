package ru.seltevo.bgbilling.kernel.plugin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;

/**
 * Плагины сервера: установленные плагины реестра {@link ModuleCache} и их расширения из
 * module.xml серверного пакета.
 */
public class BGPluginManagerServer
{
	private static final BGPluginManagerServer manager = new BGPluginManagerServer();

	public static BGPluginManagerServer getManager()
	{
		return manager;
	}

	/**
	 * Расширения плагинов для точки point; enabledOnly=true - только включённых плагинов.
	 */
	public List<BGPlugInElement> getExtensions( String point, boolean enabledOnly )
	{
		List<BGPlugInElement> result = new ArrayList<>();
		// Unlike the client, which asks the server, this reads the server-side registry on every
		// call.
		for( BGInstalledModule installedModule : ModuleCache.getInstance().getInstalledPlugins() )
		{
			if( enabledOnly && !installedModule.isEnabled() )
			{
				continue;
			}
			Element element = installedModule.getServerExtensionMap().get( point );
			if( element != null )
			{
				result.add( new BGPlugInElement( new BGPluginServer( installedModule ), element ) );
			}
		}
		return result;
	}

	/**
	 * Реализации точки расширения point: объекты классов, которые расширения плагинов называют в
	 * атрибуте class; enabledOnly=true - только включённых плагинов.
	 */
	public <T> Collection<T> getInvokeables( Class<T> point, boolean enabledOnly )
		throws BGException
	{
		List<T> result = new ArrayList<>();
		// The extension point key is the interface's fully qualified name, for example the name of
		// GetIndexPoint.
		for( BGPlugInElement extension : getExtensions( point.getName(), enabledOnly ) )
		{
			try
			{
				// The class needs a public no-argument constructor. A missing class attribute
				// gives "", so Class.forName fails.
				result.add( point.cast( Class.forName( extension.getElement().getAttribute( "class" ) ).getConstructor().newInstance() ) );
			}
			catch( ReflectiveOperationException | ClassCastException e )
			{
				// One bad extension fails the whole call, unlike the client manager, which skips
				// it.
				throw new BGException( e );
			}
		}
		return result;
	}

	/**
	 * Плагин с кодом установленного компонента uid или null.
	 */
	public BGPluginServer getPluginByUID( int uid )
	{
		for( BGInstalledModule installedModule : ModuleCache.getInstance().getInstalledPlugins() )
		{
			// Matches the numeric id, not getId() of BGPlugin; the first match wins.
			if( installedModule.getId() == uid )
			{
				return new BGPluginServer( installedModule );
			}
		}
		return null;
	}
}
