/*
 * Deletes global scripts on a connection taken from the ConnectionSet at each call.
 */
package seltevo.billing.server.script.global.bean;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.common.sql.ConnectionSet;

/**
 * Глобальные скрипты (таблица global_script).
 */
public class GlobalScriptManager
{
	private final ConnectionSet connectionSet;

	public GlobalScriptManager( ConnectionSet connectionSet )
	{
		this.connectionSet = connectionSet;
	}

	/**
	 * Удаляет глобальный скрипт.
	 */
	public void deleteScript( int id )
		throws SQLException
	{
		try( PreparedStatement ps = connectionSet.getConnection().prepareStatement( "DELETE FROM global_script WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			// SQLException is passed on unwrapped; an unknown code deletes nothing and raises no
			// error.
			ps.executeUpdate();
		}
	}
}
