package ru.seltevo.common.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Соединения, на которых работает вызов; фиксация фиксирует их изменения.
 */
public class ConnectionSet
{
	private final Connection connection;

	public ConnectionSet( Connection connection )
	{
		this.connection = connection;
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
}
