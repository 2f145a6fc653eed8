package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.module.common.bean.User;

/**
 * Кэш пользователей биллинга (таблица user) по коду: название пользователя - его логин, имя - name,
 * и договор, к которому он привязан. Пользователь, которого нет в кэше, вызывает перечитывание
 * таблицы.
 */
public class UserMap
{
	private static final Logger log = LogManager.getLogger();

	/**
	 * Readers use whatever map is current without locking. A loaded map is only replaced whole,
	 * never changed.
	 */
	private static volatile Map<Integer, User> users = new HashMap<>();

	/**
	 * Пользователь по коду или null, если его нет в БД.
	 */
	public static User getUser( int userId )
	{
		User user = users.get( userId );
		// Each lookup of an id missing from the table rereads the whole table.
		if( user == null )
		{
			load();
			user = users.get( userId );
		}
		return user;
	}

	/**
	 * Перечитывает пользователей из БД на соединении con (после их изменения); при ошибке кэш
	 * остаётся прежним.
	 */
	public static void initUserMap( Connection con )
	{
		load( con );
	}

	/**
	 * Перечитывает пользователей из БД на соединении пула.
	 */
	private static void load()
	{
		Connection con = Setup.getSetup().getDBConnectionFromPool();
		try
		{
			load( con );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}

	/**
	 * synchronized keeps reloads from interleaving; getUser reads without the lock.
	 */
	private static synchronized void load( Connection con )
	{
		Map<Integer, User> result = new HashMap<>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, login, name, contract_cid, contract_pid FROM user" );
			 ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				User user = new User().setId( rs.getInt( "id" ) ).setTitle( rs.getString( "login" ) ).setName( rs.getString( "name" ) )
					.setContractCid( rs.getInt( "contract_cid" ) ).setContractPid( rs.getInt( "contract_pid" ) );
				result.put( user.getId(), user );
			}
			// Swapped only after the full read. On error the previous map stays.
			users = result;
		}
		catch( SQLException e )
		{
			log.error( "Error load users", e );
		}
	}
}
