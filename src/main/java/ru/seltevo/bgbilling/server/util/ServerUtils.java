package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Серверные утилиты.
 */
public class ServerUtils
{
	private static final Logger log = LogManager.getLogger();

	/**
	 * Закрывает соединение; null пропускается, ошибка записывается в лог.
	 */
	public static void closeConnection( Connection con )
	{
		if( con != null )
		{
			try
			{
				con.close();
			}
			catch( SQLException e )
			{
				log.error( e.getMessage(), e );
			}
		}
	}
}
