package seltevo.billing.server.call;

import seltevo.billing.server.ModuleBase;

import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListenerWorker;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Модуль логинов доступа. При запуске экземпляра с настройкой radius.enable=1 запускает приёмник
 * запросов RADIUS его NAS на адресе radius.host (по умолчанию 127.0.0.1) и порту UDP radius.port
 * (по умолчанию 1812) с обработчиком {@link CallRadiusProcessor}.
 */
public class Module
	extends ModuleBase
{
	@Override
	public String[] getServerPackages()
	{
		return null;
	}

	@Override
	public void start( Connection con, BGModule module )
		throws Exception
	{
		Setup setup = Setup.getSetup();
		ModuleSetup moduleSetup = setup.getModuleSetup( module.getId() );
		// Off by default: without radius.enable the module starts no listener.
		if( moduleSetup.getBoolean( "radius.enable", false ) )
		{
			CallRadiusProcessor processor = new CallRadiusProcessor( setup, module.getName(), module.getId() );
			new RadiusListenerWorker<>( processor, moduleSetup.get( "radius.host", "127.0.0.1" ), moduleSetup.getInt( "radius.port", 1812 ) ).start();
		}
	}
}
