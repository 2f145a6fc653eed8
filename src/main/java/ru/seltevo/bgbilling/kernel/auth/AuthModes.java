package ru.seltevo.bgbilling.kernel.auth;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * Режимы входа в личный кабинет: настройка web.auth.modes - пары "модуль:режим" через ";", по
 * порядку, например "0:1;0:2" - ядро по названию договора, затем по текстовому параметру договора
 * (web.auth.contract.text.parameter). Без настройки - вход по названию договора ("0:1"). Договор по
 * логину ищет ModuleAuthImpl модуля: для ядра - {@link ModuleAuthImpl}, для модуля - класс
 * ModuleAuthImpl его серверного пакета.
 */
public class AuthModes
{
	private static final Logger log = LogManager.getLogger();

	/**
	 * Добавляет в authModes режимы входа по кодам модулей из настроек модуля moduleId (0 - ядро).
	 */
	public static void loadConfig( Setup setup, long moduleId, Map<Integer, List<Integer>> authModes )
	{
		// A module code above zero reads that module's settings; zero or below reads the core
		// settings.
		ParameterMap config = moduleId > 0 ? setup.getModuleSetup( (int)moduleId ) : setup;
		for( String part : config.get( "web.auth.modes", "0:1" ).split( ";" ) )
		{
			String[] midMode = part.split( ":" );
			// Parts that are not exactly one "module:mode" pair are ignored. A non-numeric value
			// parses as 0, so "x:1" adds mode 1 to the core, and repeated pairs add the mode
			// twice.
			if( midMode.length == 2 )
			{
				authModes.computeIfAbsent( Utils.parseInt( midMode[0].trim(), 0 ), mid -> new ArrayList<>() )
					.add( Utils.parseInt( midMode[1].trim(), 0 ) );
			}
		}
	}

	/**
	 * Пользователь с логином login, найденный первым из режимов authModes, или null; authModuleId -
	 * код модуля, режимы которого проверяются (пусто - все модули).
	 */
	public static ModuleUser findModuleUserUserByLogin( String login, String authModuleId, Map<Integer, List<Integer>> authModes )
	{
		// A blank or non-numeric authModuleId becomes -1, which means every module is checked.
		int onlyModuleId = Utils.parseInt( authModuleId, -1 );
		Connection con = Setup.getSetup().getDBConnectionFromPool();
		try
		{
			// Modules are tried in the map's own iteration order and modes in configured order.
			// The first user found ends the search.
			for( Map.Entry<Integer, List<Integer>> entry : authModes.entrySet() )
			{
				int moduleId = entry.getKey();
				ModuleAuth moduleAuth = onlyModuleId < 0 || onlyModuleId == moduleId ? getModuleAuth( moduleId ) : null;
				// A module without a lookup gets an empty list, so its modes are skipped without
				// calling a null moduleAuth.
				for( int mode : moduleAuth != null ? entry.getValue() : List.<Integer>of() )
				{
					ModuleUser moduleUser = moduleAuth.findModuleUserByLogin( login, moduleId, mode, con );
					if( moduleUser != null )
					{
						return moduleUser;
					}
				}
			}
			return null;
		}
		finally
		{
			// The pooled connection goes back on every path: a match, no match or an exception.
			ServerUtils.closeConnection( con );
		}
	}

	/**
	 * Поиск по логину модуля moduleId или null, если модуля нет или вход в нём не предусмотрен.
	 */
	private static ModuleAuth getModuleAuth( int moduleId )
	{
		// Code 0 is the core, which always has a lookup.
		if( moduleId == 0 )
		{
			return new ModuleAuthImpl();
		}
		BGModule module = ModuleCache.getInstance().getModule( moduleId );
		if( module == null || module.getInstalledModule() == null )
		{
			return null;
		}
		try
		{
			// The class must be named ModuleAuthImpl, sit in the module's server package and have
			// a public no-argument constructor. A missing class, or one that is not a ModuleAuth,
			// gives null.
			return (ModuleAuth)Class.forName( module.getInstalledModule().getPackageServer() + ".ModuleAuthImpl" ).getConstructor().newInstance();
		}
		catch( ReflectiveOperationException | ClassCastException e )
		{
			log.debug( "No ModuleAuthImpl in module {}", moduleId );
			return null;
		}
	}
}
