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
	 * Соединения из пула setup, с автофиксацией (autoCommit) или без; {@link #close()} возвращает
	 * их в пул.
	 */
	public static ConnectionSet newInstance( DefaultServerSetup setup, boolean autoCommit )
		throws SQLException
	{
		Connection connection = setup.getDBConnectionFromPool();
		// Throwing here keeps a null connection out of the set.
		if( connection == null )
		{
			throw new SQLException( "Нет соединения с БД" );
		}
		// With autoCommit false, only commit makes changes permanent.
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

	/**
	 * Закрывает соединения (соединение пула возвращается в пул).
	 */
	@Override
	public void close()
	{
		// Works with try-with-resources; closing does not commit.
		ServerUtils.closeConnection( connection );
	}
}
