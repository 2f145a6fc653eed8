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
 * Кэш пользователей биллинга (таблица user) по коду: название пользователя - его логин, имя - name.
 * Пользователь, которого нет в кэше, вызывает перечитывание таблицы.
 */
public class UserMap
{
	private static final Logger log = LogManager.getLogger();

	private static volatile Map<Integer, User> users = new HashMap<>();

	/**
	 * Пользователь по коду или null, если его нет в БД.
	 */
	public static User getUser( int userId )
	{
		User user = users.get( userId );
		if( user == null )
		{
			load();
			user = users.get( userId );
		}
		return user;
	}

	/**
	 * Перечитывает пользователей из БД на соединении пула; при ошибке кэш остаётся прежним.
	 */
	private static synchronized void load()
	{
		Map<Integer, User> result = new HashMap<>();
		try( Connection con = Setup.getSetup().getDBConnectionFromPool();
			 PreparedStatement ps = con.prepareStatement( "SELECT id, login, name FROM user" );
			 ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				User user = new User().setId( rs.getInt( "id" ) ).setTitle( rs.getString( "login" ) ).setName( rs.getString( "name" ) );
				result.put( user.getId(), user );
			}
			users = result;
		}
		catch( SQLException e )
		{
			log.error( "Error load users", e );
		}
	}
}
