package seltevo.billing.server.service.action;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import seltevo.billing.server.ActionBase;

/**
 * Установленные плагины: в элементе plugins элементы plugin с кодом компонента (uid), названием
 * (title) и пакетом клиента (id).
 */
public class ActionPlugins
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		Element plugins = createElement( rootNode, "plugins" );
		for( BGInstalledModule plugin : ModuleCache.getInstance().getInstalledPlugins() )
		{
			Element element = createElement( plugins, "plugin" );
			// uid carries the numeric plugin id. The id attribute carries the client package.
			element.setAttribute( "uid", String.valueOf( plugin.getId() ) );
			element.setAttribute( "title", plugin.getTitle() );
			// The id attribute is always written, empty when the plugin has no client package.
			element.setAttribute( "id", plugin.getPackageClient() != null ? plugin.getPackageClient() : "" );
		}
	}
}
