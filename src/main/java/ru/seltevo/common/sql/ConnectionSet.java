package ru.seltevo.common.sql;

import java.sql.Connection;
import java.sql.SQLException;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Соединения, на которых работает вызов; фиксация фиксирует их изменения, закрытие возвращает
 * соединение в пул.
 */
public class ConnectionSet
	implements AutoCloseable
{
	private final Connection connection;

	public ConnectionSet( Connection connection )
	{
		this.connection = connection;
	}

	/**
	 * Соединения на соединении из пула setup с автофиксацией autoCommit.
	 */
	public static ConnectionSet newInstance( DefaultServerSetup setup, boolean autoCommit )
		throws SQLException
	{
		Connection connection = setup.getDBConnectionFromPool();
		if( connection == null )
		{
			throw new SQLException( "Нет соединения с БД" );
		}
		connection.setAutoCommit( autoCommit );
		return new ConnectionSet( connection );
	}

	public Connection getConnection()
	{
		return connection;
	}

	public void commit()
		throws SQLException
	{
		connection.commit();
	}

	@Override
	public void close()
	{
		ServerUtils.closeConnection( connection );
	}
}
