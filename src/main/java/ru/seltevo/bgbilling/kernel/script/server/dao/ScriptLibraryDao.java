/*
 * Maps script libraries to rows of script_library through the base id DAO: getFromRS builds a
 * library from the id, name, title and script columns, updateImpl binds name, title and script for
 * saving, and getByName looks a library up by its name.
 */
package ru.seltevo.bgbilling.kernel.script.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;

/**
 * Библиотеки скриптов (таблица script_library).
 */
public class ScriptLibraryDao
	extends AbstractIdDao<ScriptLibrary>
{
	public ScriptLibraryDao( Connection con )
	{
		super( con, "script_library" );
	}

	@Override
	protected ScriptLibrary getFromRS( ResultSet rs )
		throws SQLException
	{
		return new ScriptLibrary().setId( rs.getInt( "id" ) )
			.setName( rs.getString( "name" ) )
			.setTitle( rs.getString( "title" ) )
			.setScript( rs.getString( "script" ) );
	}

	@Override
	protected void updateImpl( ScriptLibrary library )
		throws SQLException
	{
		// The values bound below must follow the column order in this string: name, title, script.
		try( PreparedStatement ps = prepareStatement( library, "name=?, title=?, script=?" ) )
		{
			int index = 1;
			ps.setString( index++, library.getName() );
			ps.setString( index++, library.getTitle() );
			ps.setString( index++, library.getScript() );
			// index is 4 here, one past the three bound fields.
			executeUpdate( library, index, ps );
		}
	}

	/**
	 * Библиотека с именем name или null.
	 */
	public ScriptLibrary getByName( String name )
		throws SQLException
	{
		return get( "name=?", name );
	}
}
