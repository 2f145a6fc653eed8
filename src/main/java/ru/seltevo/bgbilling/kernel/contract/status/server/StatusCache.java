package ru.seltevo.bgbilling.kernel.contract.status.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Кэш справочника статусов договоров (contract_status_list): названия статусов по кодам. Справочник
 * читается из БД при первом обращении.
 */
public class StatusCache
{
	private static final Logger log = LogManager.getLogger();

	private static final StatusCache instance = new StatusCache();

	/**
	 * volatile for the double-checked locking in getTitles: a thread outside the lock sees either
	 * null or a fully built map.
	 */
	private volatile Map<Integer, String> titles;

	public static StatusCache getInstance()
	{
		return instance;
	}

	/**
	 * Название статуса; для кода, которого нет в справочнике, - "??? [#код]".
	 */
	public String getStatusTitle( int status )
	{
		String title = getTitles().get( status );
		return title != null ? title : "??? [#" + status + "]";
	}

	/**
	 * Статус status открывает доступ к модулю moduleId: так, если он среди кодов статусов через
	 * запятую в настройке модуля contract.status.active (по умолчанию "0" - активен).
	 */
	public boolean isModuleActiveStatus( int moduleId, int status )
	{
		// The module setup is read on every call, not cached; a status missing from the list
		// counts as inactive.
		return Utils.toIntegerSet( Setup.getSetup().getModuleSetup( moduleId ).get( "contract.status.active", "0" ) ).contains( status );
	}

	private Map<Integer, String> getTitles()
	{
		Map<Integer, String> result = titles;
		if( result == null )
		{
			synchronized( this )
			{
				result = titles;
				if( result == null )
				{
					result = load();
					// при ошибке чтения справочник не запоминается и читается при следующем обращении
					if( result != null )
					{
						titles = result;
					}
					else
					{
						// The empty map serves this call only, so codes show as ??? until a later
						// load succeeds and is kept.
						result = Map.of();
					}
				}
			}
		}
		return result;
	}

	private Map<Integer, String> load()
	{
		Map<Integer, String> result = new HashMap<>();
		try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
		{
			for( Status status : new ContractStatusDao( con ).getStatusTypes() )
			{
				result.put( status.getId(), status.getTitle() );
			}
			return result;
		}
		catch( SQLException | RuntimeException e )
		{
			log.error( "Error load contract statuses", e );
			// Null tells getTitles the load failed; a successful load with no rows is kept as an
			// empty map.
			return null;
		}
	}
}
