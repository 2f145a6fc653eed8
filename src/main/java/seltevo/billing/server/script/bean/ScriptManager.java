/*
 * Lists the scripts of the script table as id-and-title beans, without their text, sorted by
 * title, and offers the same list keyed by code. getScriptMap builds on getScriptList, so both
 * read the table anew on each call.
 */
package seltevo.billing.server.script.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.common.model.Id;

/**
 * Скрипты (таблица script).
 */
public class ScriptManager
{
	/**
	 * Protected so that subclasses such as FunctionManager run their queries on the same
	 * connection.
	 */
	protected final Connection con;

	public ScriptManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Все скрипты по названию.
	 */
	public List<Script> getScriptList()
		throws BGException
	{
		List<Script> result = new ArrayList<>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM script ORDER BY title" );
			 ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				Script script = new Script();
				script.setId( rs.getInt( 1 ) );
				script.setTitle( rs.getString( 2 ) );
				result.add( script );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	 * Все скрипты по их кодам ({@link #getScriptList()}); ошибка БД - {@link BGRuntimeException}.
	 */
	public Map<Integer, Script> getScriptMap()
	{
		try
		{
			return Id.newMap( getScriptList() );
		}
		catch( BGException e )
		{
			// Wrapping in an unchecked exception means callers of the map need not declare
			// BGException.
			throw new BGRuntimeException( e );
		}
	}
}
