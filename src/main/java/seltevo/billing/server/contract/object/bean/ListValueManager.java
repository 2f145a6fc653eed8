/*
 * Keeps list values of object parameters in object_param_list_values. Two readers return them
 * keyed by value id or, for one parameter, sorted by title; updateValue inserts or updates a row,
 * and deleteValue removes one. Every row is mapped by getFromRS, which reads columns by position.
 */
package seltevo.billing.server.contract.object.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Справочник значений списковых параметров объектов (таблица object_param_list_values, pid -
 * параметр значения).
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
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, pid FROM object_param_list_values" );
			 ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				ListValue value = getFromRS( rs );
				result.put( value.getId(), value );
			}
		}
		return result;
	}

	/**
	 * Значения спискового параметра paramId по названию.
	 */
	public List<ListValue> getValues( int paramId )
		throws SQLException
	{
		List<ListValue> result = new ArrayList<>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, pid FROM object_param_list_values WHERE pid=? ORDER BY title" ) )
		{
			ps.setInt( 1, paramId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					result.add( getFromRS( rs ) );
				}
			}
		}
		return result;
	}

	/**
	 * Записывает значение; новое (код 0) получает код.
	 */
	public void updateValue( ListValue value )
		throws SQLException
	{
		boolean update = value.getId() > 0;
		// An id above 0 updates that row, while 0 or a negative id inserts; for example, a value
		// with id 0, title A and parameter 4 becomes a new row.
		String query = (update ? "UPDATE" : "INSERT INTO") + " object_param_list_values SET title=?, pid=?" + (update ? " WHERE id=?" : "");
		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			ps.setString( 1, value.getTitle() );
			ps.setInt( 2, value.getParamId() );
			if( update )
			{
				ps.setInt( 3, value.getId() );
			}
			ps.executeUpdate();
			if( !update )
			{
				// After an insert the generated key is written back into the passed object, so the
				// caller sees its new id; an update leaves the id as it is.
				value.setId( ServerUtils.lastInsertId( ps ) );
			}
		}
	}

	public void deleteValue( int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM object_param_list_values WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			// An id with no row changes nothing and raises no error.
			ps.executeUpdate();
		}
	}

	private static ListValue getFromRS( ResultSet rs )
		throws SQLException
	{
		// Columns are read by position, so every SELECT here must keep the order id, title, pid.
		ListValue value = new ListValue().setParamId( rs.getInt( 3 ) );
		value.setId( rs.getInt( 1 ) );
		value.setTitle( rs.getString( 2 ) );
		return value;
	}
}
