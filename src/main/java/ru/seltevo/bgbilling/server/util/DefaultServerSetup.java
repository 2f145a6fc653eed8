package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import ru.seltevo.common.Preferences;

/**
 * Параметры сервера из бандла и пул соединений с БД по ключам "db.url", "db.user", "db.pswd"
 * ("db.pool.size" - размер пула). Соединения пула выдаются без автокоммита.
 */
public class DefaultServerSetup
	extends Preferences
{
	private static final Logger log = LogManager.getLogger();

	private final String bundleName;

	private HikariDataSource pool;

	public DefaultServerSetup( String bundleName )
	{
		// data starts empty and is filled by loadBundle below.
		super( new HashMap<>() );
		this.bundleName = bundleName;
		// This call comes after bundleName is set, because loadBundle reads it. A subclass
		// override runs before the subclass's own fields are initialised.
		loadBundle( data );
	}

	/**
	 * Добавляет в map параметры бандла сервера.
	 */
	protected void loadBundle( Map<String, String> map )
	{
		// Keys already in map are overwritten by the bundle's values.
		map.putAll( Preferences.load( bundleName ) );
	}

	/**
	 * Заменяет параметры сервера новым набором.
	 */
	protected void updateData( Map<String, String> map )
	{
		// The reference is replaced, not the contents. A reader still holding the old map keeps
		// the old values.
		data = map;
	}

	/**
	 * Загружает в map параметры модуля из таблицы module_config.
	 */
	protected static void loadModuleSetup( Connection con, int moduleId, Map<String, String> map )
	{
		// Rows with mid=0 hold server-wide parameters; see ServerUtils.getSetupValue.
		try( PreparedStatement ps = con.prepareStatement( "SELECT param, value FROM module_config WHERE mid=?" ) )
		{
			ps.setInt( 1, moduleId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					// For a duplicate param, the later row wins.
					map.put( rs.getString( 1 ), rs.getString( 2 ) );
				}
			}
		}
		catch( SQLException e )
		{
			// On failure, map keeps the rows read before the error.
			log.error( "Error load setup of module " + moduleId, e );
		}
	}

	/**
	 * Создаёт пул соединений; false, если это не удалось.
	 */
	protected boolean initConnectionPool()
	{
		try
		{
			HikariConfig config = new HikariConfig();
			// Missing keys are passed as null.
			config.setJdbcUrl( get( "db.url", null ) );
			config.setUsername( get( "db.user", null ) );
			config.setPassword( get( "db.pswd", null ) );
			// With no "db.pool.size", at most 10 connections.
			config.setMaximumPoolSize( getInt( "db.pool.size", 10 ) );
			// Every pooled connection needs an explicit commit, or its changes are not kept.
			config.setAutoCommit( false );
			pool = new HikariDataSource( config );
			return true;
		}
		catch( Exception e )
		{
			log.error( "Error create connection pool", e );
			return false;
		}
	}

	/**
	 * Соединение из пула или null при ошибке.
	 */
	public Connection getDBConnectionFromPool()
	{
		try
		{
			// initConnectionPool must have succeeded first. Before that, pool is null.
			return pool.getConnection();
		}
		catch( SQLException e )
		{
			log.error( "Error get connection from pool", e );
			// Callers receive null and must check for it.
			return null;
		}
	}

	/**
	 * Состояние пула соединений: занятые, свободные, всего из наибольшего числа и ждущие
	 * соединения потоки.
	 */
	public String getPoolStatus()
	{
		HikariPoolMXBean bean = pool.getHikariPoolMXBean();
		// Example: "занято 3, свободно 7, всего 10 из 10, ждут 0".
		return "Пул соединений: занято " + bean.getActiveConnections() + ", свободно " + bean.getIdleConnections() + ", всего "
			   + bean.getTotalConnections() + " из " + pool.getMaximumPoolSize() + ", ждут " + bean.getThreadsAwaitingConnection();
	}

	/**
	 * Отдельное соединение вне пула без автофиксации или null при ошибке.
	 */
	public Connection getDBConnection()
	{
		return getDBConnection( false );
	}

	/**
	 * Отдельное соединение вне пула или null при ошибке.
	 */
	public Connection getDBConnection( boolean autoCommit )
	{
		try
		{
			// Each call opens a new connection, which the caller must close.
			Connection con = DriverManager.getConnection( get( "db.url", null ), get( "db.user", null ), get( "db.pswd", null ) );
			con.setAutoCommit( autoCommit );
			return con;
		}
		catch( SQLException e )
		{
			log.error( "Error get connection", e );
			return null;
		}
	}

	/**
	 * Пулы журнальных (trash) баз: они не создаются, см. {@link #getTrashBaseId()}.
	 */
	protected void initTrashPools()
	{
	}

	/**
	 * Коды подчинённых (slave) баз: сервер работает с одной базой, подчинённые не подключаются.
	 */
	public List<String> getSlaveBaseId()
	{
		// An immutable empty list.
		return List.of();
	}

	/**
	 * Коды журнальных (trash) баз: журнальные базы не подключаются.
	 */
	public List<String> getTrashBaseId()
	{
		return List.of();
	}

	/**
	 * Соединение с подчинённой базой id; таких баз нет ({@link #getSlaveBaseId()}), поэтому null.
	 */
	public Connection getSlaveConnectionFromPool( String id )
	{
		return null;
	}

	/**
	 * Соединение с журнальной базой id; таких баз нет ({@link #getTrashBaseId()}), поэтому null.
	 */
	public Connection getTrashConnectionFromPool( String id )
	{
		return null;
	}

	/**
	 * Соединение для помесячной таблицы tableName: с журнальной или подчинённой базой, где она
	 * есть; таких баз нет, поэтому соединение из пула основной базы.
	 */
	public Connection getDBTrashOrSlaveConnectionFromPool( String tableName )
	{
		return getDBConnectionFromPool();
	}

	/**
	 * Соединение для записи в помесячную таблицу tableName: с журнальной базой, где она есть, иначе
	 * с основной; журнальных баз нет, поэтому соединение из пула основной базы.
	 */
	public Connection getDBTrashOrMasterConnectionFromPool( String tableName )
	{
		return getDBConnectionFromPool();
	}

	/**
	 * JNDI-ресурсы: код сервера их не ищет, и они не регистрируются.
	 */
	protected void initJNDI()
	{
	}

	/**
	 * Брокер сообщений: события доставляет {@link ru.seltevo.bgbilling.kernel.event.EventProcessor}
	 * внутри сервера, подключение к брокеру не нужно.
	 */
	protected void initMQ()
	{
	}
}
