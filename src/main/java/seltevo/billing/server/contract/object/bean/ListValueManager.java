package seltevo.billing.server.contract.object.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;

/**
 * Справочник значений списковых параметров объектов (таблица object_param_list_values).
 */
public class ListValueManager
{
	private final Connection con;

	public ListValueManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Все значения всех списковых параметров по коду значения.
	 */
	public Map<Integer, ListValue> getValuesMap()
		throws SQLException
	{
		Map<Integer, ListValue> result = new HashMap<>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM object_param_list_values" );
			 ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				ListValue value = new ListValue();
				value.setId( rs.getInt( 1 ) );
				value.setTitle( rs.getString( 2 ) );
				result.put( value.getId(), value );
			}
		}
		return result;
	}
}
