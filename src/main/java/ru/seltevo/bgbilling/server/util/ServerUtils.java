package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.TimeUtils;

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
				// For a pooled connection, closing returns it to the pool.
				con.close();
			}
			catch( SQLException e )
			{
				log.error( e.getMessage(), e );
			}
		}
	}

	/**
	 * Проверка периода: начало не может быть позже конца; пустая граница - открытая.
	 */
	public static void checkPeriod( Date dateFrom, Date dateTo )
		throws BGMessageException
	{
		// Equal dates are allowed, and so is any open bound.
		if( dateFrom != null && dateTo != null && !TimeUtils.dateBeforeOrEq( dateFrom, dateTo ) )
		{
			throw new BGMessageException( "Некорректно указан период!" );
		}
	}

	/**
	 * Время запуска и время работы сервера, запущенного в startTime, например
	 * "Запущен: 01.02.2025 10:00:00\tработает: 3 д. 04:05:06".
	 */
	public static String uptimeStatus( Date startTime )
	{
		// The parts wrap: hours 0-23, minutes and seconds 0-59. Days can grow without limit.
		// Example: 3 days 4 h 5 min 6 s gives "3 д. 04:05:06".
		Duration uptime = Duration.between( startTime.toInstant(), Instant.now() );
		return "Запущен: " + TimeUtils.format( startTime, "dd.MM.yyyy HH:mm:ss" ) + "\tработает: "
			   + String.format( "%d д. %02d:%02d:%02d", uptime.toDays(), uptime.toHoursPart(), uptime.toMinutesPart(), uptime.toSecondsPart() );
	}

	/**
	 * Код, созданный последней вставкой запроса (запрос подготовлен с
	 * {@link Statement#RETURN_GENERATED_KEYS}); -1, если кода нет.
	 */
	public static int lastInsertId( Statement st )
		throws SQLException
	{
		// The narrowing cast keeps only the low 32 bits, so keys above Integer.MAX_VALUE come out
		// changed. -1 stays -1.
		return (int)lastInsertLongId( st );
	}

	/**
	 * Код, созданный последней вставкой запроса (запрос подготовлен с
	 * {@link Statement#RETURN_GENERATED_KEYS}); -1, если кода нет.
	 */
	public static long lastInsertLongId( Statement st )
		throws SQLException
	{
		try( ResultSet rs = st.getGeneratedKeys() )
		{
			return rs.next() ? rs.getLong( 1 ) : -1;
		}
	}

	/**
	 * Код, созданный последней вставкой на соединении (LAST_INSERT_ID()).
	 */
	public static int lastInsertId( Connection con )
		throws SQLException
	{
		// LAST_INSERT_ID() is per connection, so this must run on the connection that did the
		// insert.
		try( Statement st = con.createStatement();
			 ResultSet rs = st.executeQuery( "SELECT LAST_INSERT_ID()" ) )
		{
			return rs.next() ? rs.getInt( 1 ) : -1;
		}
	}

	/**
	 * Число строк, которое вернул бы последний запрос SQL_CALC_FOUND_ROWS на соединении без LIMIT.
	 */
	public static int foundRows( Connection con )
		throws SQLException
	{
		// Must run right after the SQL_CALC_FOUND_ROWS query on the same connection. A statement
		// in between changes the result.
		try( Statement st = con.createStatement();
			 ResultSet rs = st.executeQuery( "SELECT FOUND_ROWS()" ) )
		{
			return rs.next() ? rs.getInt( 1 ) : 0;
		}
	}

	/**
	 * Значение параметра сервера key из БД (module_config модуля 0) или null, если его нет или
	 * чтение не удалось (ошибка записывается в лог).
	 */
	public static String getSetupValue( Connection con, String key )
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT value FROM module_config WHERE mid=0 AND param=?" ) )
		{
			ps.setString( 1, key );
			try( ResultSet rs = ps.executeQuery() )
			{
				return rs.next() ? rs.getString( 1 ) : null;
			}
		}
		catch( SQLException e )
		{
			log.error( "Error read setup value " + key, e );
			return null;
		}
	}

	/**
	 * Записывает в БД (module_config модуля 0) значение параметра сервера key; ошибка записывается
	 * в лог.
	 */
	public static void setSetupValue( Connection con, String key, String value )
	{
		// An existing row is updated only when the insert hits a unique key. No commit is made
		// here.
		try( PreparedStatement ps = con.prepareStatement(
			"INSERT INTO module_config (mid, param, value) VALUES (0, ?, ?) ON DUPLICATE KEY UPDATE value=VALUES(value)" ) )
		{
			ps.setString( 1, key );
			ps.setString( 2, value );
			ps.executeUpdate();
		}
		catch( SQLException e )
		{
			log.error( "Error write setup value " + key, e );
		}
	}

	/**
	 * Есть ли в БД соединения con таблица tableName; ошибка записывается в лог и даёт false.
	 */
	public static boolean tableExists( Connection con, String tableName )
	{
		try( PreparedStatement ps = con.prepareStatement(
			"SELECT 1 FROM information_schema.tables WHERE table_schema=DATABASE() AND table_name=?" ) )
		{
			ps.setString( 1, tableName );
			try( ResultSet rs = ps.executeQuery() )
			{
				return rs.next();
			}
		}
		catch( SQLException e )
		{
			log.error( "Error check table " + tableName, e );
			return false;
		}
	}

	/**
	 * Имя помесячной таблицы prefix за месяц даты date: "prefix_ггггММ".
	 */
	public static String getMonthTableName( String prefix, Date date )
	{
		// Example: prefix "session" and a date in March 2024 give "session_202403".
		return prefix + "_" + TimeUtils.format( date, "yyyyMM" );
	}

	/**
	 * Создаёт периодическую таблицу name (например, помесячную) запросом createQuery, если её ещё
	 * нет.
	 */
	public static void checkAndCreatePeriodicTableName( Connection con, String name, String createQuery )
		throws SQLException
	{
		if( !tableExists( con, name ) )
		{
			try( Statement st = con.createStatement() )
			{
				st.executeUpdate( createQuery );
			}
		}
	}

	/**
	 * Отмечает текущее время как время последнего изменения таблицы name (таблица
	 * table_modification), чтобы те, кто держит её данные в памяти, перечитали их.
	 */
	public static void changeLastModificationTime( Connection con, String name )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement(
			"INSERT INTO table_modification (name, time) VALUES (?, NOW()) ON DUPLICATE KEY UPDATE time=NOW()" ) )
		{
			ps.setString( 1, name );
			ps.executeUpdate();
		}
	}

	/**
	 * Пишет выборку элементом с именем name: по элементу "row" на строку, колонки - атрибутами
	 * (NULL пропускается).
	 */
	public static void resultSetToXML( ResultSet rs, XMLStreamWriter writer, String name )
		throws SQLException, XMLStreamException
	{
		ResultSetMetaData meta = rs.getMetaData();
		writer.writeStartElement( name );
		while( rs.next() )
		{
			writer.writeStartElement( "row" );
			for( int i = 1; i <= meta.getColumnCount(); i++ )
			{
				String value = rs.getString( i );
				// A NULL column is left out, so a missing attribute means NULL and an empty
				// attribute means "".
				if( value != null )
				{
					// getColumnLabel uses the SQL alias when one is given.
					writer.writeAttribute( meta.getColumnLabel( i ), value );
				}
			}
			writer.writeEndElement();
		}
		writer.writeEndElement();
	}
}
