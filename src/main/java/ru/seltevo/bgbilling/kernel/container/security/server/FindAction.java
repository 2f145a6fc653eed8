package ru.seltevo.bgbilling.kernel.container.security.server;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Поиск действия с правом доступа по параметрам запроса "module" и "action". Действия
 * компонентов зарегистрированы в таблице bgs_action (mid, id, module, action, title).
 */
public class FindAction
{
	/**
	 * Действие, которое выполняет запрос request, из компонентов moduleIds (по их порядку), или
	 * null, если такое действие не зарегистрировано.
	 */
	public static ModuleAction find( String[] moduleIds, Map<String, String> request )
	{
		// Both parameters are required; if either is missing, no query runs and the result is
		// null.
		String module = request.get( "module" );
		String action = request.get( "action" );
		if( module == null || action == null )
		{
			return null;
		}
		// Rows are keyed by mid, so if one component has several rows for this module and action,
		// only the last one read is kept.
		Map<String, ModuleAction> actions = PermissionOfRoles.query( con -> {
			Map<String, ModuleAction> result = new HashMap<>();
			try( PreparedStatement ps = con.prepareStatement( "SELECT mid, id, title FROM bgs_action WHERE module=? AND action=?" ) )
			{
				ps.setString( 1, module );
				ps.setString( 2, action );
				try( ResultSet rs = ps.executeQuery() )
				{
					while( rs.next() )
					{
						result.put( rs.getString( "mid" ), new ModuleAction( rs.getString( "id" ), rs.getString( "title" ) ) );
					}
				}
			}
			return result;
		} );
		// The order of moduleIds sets the priority and the first registered action wins. An empty
		// array gives null.
		for( String moduleId : moduleIds )
		{
			ModuleAction moduleAction = actions.get( moduleId );
			if( moduleAction != null )
			{
				return moduleAction;
			}
		}
		return null;
	}
}
