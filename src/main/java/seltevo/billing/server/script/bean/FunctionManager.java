/*
 * Adds to ScriptManager, on the same connection, reading one script together with its text and
 * deleting a script by code; SQL errors become BGException.
 */
package seltevo.billing.server.script.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Скрипты (функции) таблицы script с их текстом.
 */
public class FunctionManager
	extends ScriptManager
{
	public FunctionManager( Connection con )
	{
		super( con );
	}

	/**
	 * Скрипт с кодом id или null.
	 */
	public Function getFunctionById( int id )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, script FROM script WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				// A code with no row gives null rather than an exception.
				if( !rs.next() )
				{
					return null;
				}
				Function function = new Function();
				function.setId( rs.getInt( 1 ) );
				function.setTitle( rs.getString( 2 ) );
				function.setScript( rs.getString( 3 ) );
				return function;
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	public void deleteFunction( int id )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM script WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			// The count of deleted rows is not checked, so an unknown code passes without error.
			ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}
}
