/*
 * Resolves a data source name to a fixed BGDataSource and runs its getData on the service
 * connection inside tryReturn.
 */
package ru.seltevo.bgbilling.kernel.table.server.service;

import jakarta.jws.WebService;

import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusLogDataSource;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableData;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.service.DataSourceService;
import ru.seltevo.bgbilling.kernel.table.server.BGDataSource;

/**
 * Таблицы клиента из источников данных по их именам.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.table.common.service.DataSourceService")
public class DataSourceServiceImpl
	extends AbstractService
	implements DataSourceService
{
	/**
	 * Immutable registry built once: one StatusLogDataSource instance serves every call, and
	 * another source is added as another name entry here.
	 */
	private static final Map<String, BGDataSource> DATA_SOURCES = Map.of( "StatusLog", new StatusLogDataSource() );

	@Override
	public BGUTableData getData( String dataSourceId, BGUTableParams params )
		throws BGException
	{
		return tryReturn( () -> {
			BGDataSource dataSource = DATA_SOURCES.get( dataSourceId );
			if( dataSource == null )
			{
				// An unknown name, matched exactly including case, gives a message that quotes it.
				throw new BGMessageException( "Источник данных \"" + dataSourceId + "\" не найден" );
			}
			// The connection comes from the service, and params are passed on as received.
			return dataSource.getData( getConnection(), params );
		} );
	}
}
