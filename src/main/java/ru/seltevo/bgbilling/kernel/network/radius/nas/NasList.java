package ru.seltevo.bgbilling.kernel.network.radius.nas;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * NAS модуля (таблица radius_nas_модуль) по адресу, с которого они шлют запросы; читаются при
 * создании списка.
 */
public class NasList<C extends NasConnection<?>, N extends Nas<C, ?, ?>>
{
	/**
	 * Создание NAS модуля из строки таблицы.
	 */
	public interface Factory<N>
	{
		public N newNas( ResultSet rs )
			throws Exception;
	}

	/**
	 * LinkedHashMap keeps rows in id order. When two rows share an address, the later one (higher
	 * id) replaces the value.
	 */
	private final Map<InetAddress, N> nasMap = new LinkedHashMap<>();

	public NasList( Setup setup, int moduleId, Factory<N> factory )
		throws BGException
	{
		Connection con = setup.getDBConnectionFromPool();
		// moduleId is an int, so only digits go into the table name.
		try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM radius_nas_" + moduleId + " ORDER BY id" );
			 ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				// Any failure in the factory, including a bad host, aborts the whole list as a
				// BGException.
				N nas = factory.newNas( rs );
				nasMap.put( nas.getAddress(), nas );
			}
		}
		catch( Exception e )
		{
			throw new BGException( e );
		}
		finally
		{
			// Statement and result set are already closed by try-with-resources; the pooled
			// connection goes back last.
			ServerUtils.closeConnection( con );
		}
	}

	/**
	 * NAS, который шлёт запросы с адреса address, или null.
	 */
	public N getNas( InetAddress address )
	{
		return nasMap.get( address );
	}

	public int size()
	{
		return nasMap.size();
	}
}
