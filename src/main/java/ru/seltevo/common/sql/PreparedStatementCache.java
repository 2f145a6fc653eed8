package ru.seltevo.common.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Запросы, подготовленные на соединении один раз и выполняемые повторно с новыми параметрами.
 */
public class PreparedStatementCache
{
	private final Connection connection;

	/**
	 * A plain HashMap: one cache should be used by one thread at a time.
	 */
	private final Map<String, PreparedStatement> statements = new HashMap<>();

	public PreparedStatementCache( Connection connection )
	{
		this.connection = connection;
	}

	/**
	 * Выполняет запрос query с параметрами params по порядку; выборку закрывает вызывающий, запрос
	 * остаётся подготовленным.
	 */
	public ResultSet execute( String query, Object... params )
		throws SQLException
	{
		// Keyed by exact SQL text, so a query differing only in spacing is prepared again.
		PreparedStatement ps = statements.get( query );
		if( ps == null )
		{
			ps = connection.prepareStatement( query );
			statements.put( query, ps );
		}
		// Binds from index 1; values from an earlier call stay bound at indices not set now.
		for( int i = 0; i < params.length; i++ )
		{
			ps.setObject( i + 1, params[i] );
		}
		// Running the same query again closes the result set from its previous run.
		return ps.executeQuery();
	}
}
