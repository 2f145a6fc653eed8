/*
 * Reads, copies and deletes the values of contract object parameters, which are spread over five
 * tables, one per parameter type. It also writes, reads and clears the value history, kept in a
 * matching table with a _log suffix. VALUE_TABLES maps a parameter type to its value table, and
 * getLogTable builds the history table name from it. VALUE_COLUMNS lists the columns that
 * copyObjectParams carries over and the tables that the bulk delete and copy walk through. All
 * methods run on the one Connection given at construction and close their own statements.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParam;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamAddressValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamDateValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamFlagValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamTextValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParameterHistoryEntry;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Значения параметров объектов договора. Значения каждого типа лежат в своей таблице
 * object_param_value_text, _list, _date, _address, _flag (object_id, param_id), история значений
 * параметра с флагом истории - в таблице типа с окончанием _log (значение строкой, NULL -
 * значение удалено).
 */
public class ParamValueManager
{
	/**
	 * Значение параметра из строки выборки.
	 */
	@FunctionalInterface
	private interface ValueReader
	{
		/**
		 * Called once per row while the cursor is on that row; it must read columns only and must
		 * not move rs.
		 */
		ParamValue read( ResultSet rs )
			throws SQLException;
	}

	/**
	 * Таблицы значений по типам параметров.
	 */
	private static final Map<EntitySpecAttrType, String> VALUE_TABLES = Map.of(
		EntitySpecAttrType.TEXT, "object_param_value_text",
		EntitySpecAttrType.LIST, "object_param_value_list",
		EntitySpecAttrType.DATE, "object_param_value_date",
		EntitySpecAttrType.ADDRESS, "object_param_value_address",
		EntitySpecAttrType.BOOLEAN, "object_param_value_flag" );

	/**
	 * Колонки значения таблиц значений.
	 */
	private static final Map<String, String> VALUE_COLUMNS = Map.of(
		"object_param_value_text", "value",
		"object_param_value_list", "val, custom_value",
		"object_param_value_date", "value",
		"object_param_value_address", "hid, pod, floor, flat, room, comment, format_key, address",
		"object_param_value_flag", "value" );

	/**
	 * Supplied by the caller and never closed here; each method opens and closes only its own
	 * statements on it.
	 */
	private final Connection con;

	public ParamValueManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Все значения параметров объекта по коду параметра; класс значения соответствует таблице, из
	 * которой оно прочитано, то есть типу параметра.
	 */
	public Map<Integer, ParamValue> getObjectParamMap( int objectId )
		throws SQLException
	{
		// All five tables feed one map, and put overwrites, so a param_id found in two tables
		// keeps the value read later, in the order text, list, date, address, flag.
		Map<Integer, ParamValue> result = new HashMap<>();

		addValues( result, objectId, "SELECT param_id, value FROM object_param_value_text WHERE object_id=?", rs -> {
			ParamTextValue value = new ParamTextValue();
			value.setValue( rs.getString( "value" ) );
			return value;
		} );
		// Only val is read, so custom_value is not reflected here; a NULL val becomes 0 through
		// getInt.
		addValues( result, objectId, "SELECT param_id, val FROM object_param_value_list WHERE object_id=?", rs -> {
			ParamListValue value = new ParamListValue();
			value.setValue( rs.getInt( "val" ) );
			return value;
		} );
		addValues( result, objectId, "SELECT param_id, value FROM object_param_value_date WHERE object_id=?", rs -> {
			ParamDateValue value = new ParamDateValue();
			value.setValue( rs.getDate( "value" ) );
			return value;
		} );
		// Only the address string is read; hid, pod, floor and the other address columns are not
		// carried into ParamAddressValue.
		addValues( result, objectId, "SELECT param_id, address FROM object_param_value_address WHERE object_id=?", rs -> {
			ParamAddressValue value = new ParamAddressValue();
			value.setAddress( rs.getString( "address" ) );
			return value;
		} );
		addValues( result, objectId, "SELECT param_id, value FROM object_param_value_flag WHERE object_id=?", rs -> {
			ParamFlagValue value = new ParamFlagValue();
			value.setValue( rs.getBoolean( "value" ) );
			return value;
		} );

		return result;
	}

	/**
	 * Добавляет в result значения объекта, выбранные запросом query (параметр запроса - код
	 * объекта).
	 */
	private void addValues( Map<Integer, ParamValue> result, int objectId, String query, ValueReader reader )
		throws SQLException
	{
		// The query must have exactly one placeholder, for the object code, and must select a
		// column named param_id.
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, objectId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					result.put( rs.getInt( "param_id" ), reader.read( rs ) );
				}
			}
		}
	}

	/**
	 * Значение адресного параметра объекта или null.
	 */
	public ParamAddressValue getAddressParamValue( int objectId, int paramId )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT address FROM object_param_value_address WHERE object_id=? AND param_id=?" ) )
		{
			ps.setInt( 1, objectId );
			ps.setInt( 2, paramId );
			try( ResultSet rs = ps.executeQuery() )
			{
				// No row gives null, while a row with a NULL address gives a value whose address
				// is null.
				if( !rs.next() )
				{
					return null;
				}
				ParamAddressValue value = new ParamAddressValue();
				value.setAddress( rs.getString( 1 ) );
				return value;
			}
		}
	}

	/**
	 * Удаляет значения всех параметров объекта; история значений остаётся.
	 */
	public void deleteActivityParamValues( int objectId )
		throws SQLException
	{
		// Walks the five value tables that are keys of VALUE_COLUMNS; the _log tables are not
		// keys, so the history stays. Each delete is separate, so the unspecified Map.of order
		// does not matter.
		for( String table : VALUE_COLUMNS.keySet() )
		{
			try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE object_id=?" ) )
			{
				ps.setInt( 1, objectId );
				ps.executeUpdate();
			}
		}
	}

	/**
	 * Копирует значения всех параметров объекта fromObjectId объекту toObjectId.
	 */
	public void copyObjectParams( int fromObjectId, int toObjectId )
		throws SQLException
	{
		for( Map.Entry<String, String> table : VALUE_COLUMNS.entrySet() )
		{
			// For the text table this builds INSERT INTO object_param_value_text (object_id,
			// param_id, value) SELECT ?, param_id, value FROM object_param_value_text WHERE
			// object_id=?; a column missing from VALUE_COLUMNS is not copied.
			String query = "INSERT INTO " + table.getKey() + " (object_id, param_id, " + table.getValue() + ")"
				+ " SELECT ?, param_id, " + table.getValue() + " FROM " + table.getKey() + " WHERE object_id=?";
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				// The first placeholder is the new object code in the SELECT list, and the second
				// filters the source rows.
				ps.setInt( 1, toObjectId );
				ps.setInt( 2, fromObjectId );
				ps.executeUpdate();
			}
		}
	}

	/**
	 * Записывает в историю параметра с флагом истории значение, которое даёт value (null - значение
	 * удалено), установленное пользователем userId; у параметра без истории value не вызывается.
	 */
	public void logParameterValue( int objectId, int paramId, Callable<String> value, int userId )
		throws Exception
	{
		// Loads the parameter definition on each call; an unknown paramId gives null, and the
		// method then writes nothing.
		ObjectParam param = new ObjectParamDao( con ).getParameter( paramId );
		String table = param != null ? getLogTable( param.getTypeId() ) : null;
		// Returns before value.call(), so the caller's string is built only for parameters that
		// keep history and have a known type.
		if( table == null || !param.isHistory() )
		{
			return;
		}
		// Any exception from the Callable propagates, and no history row is written.
		String text = value.call();
		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + table + " SET object_id=?, param_id=?, dt=?, uid=?, value=?" ) )
		{
			ps.setInt( 1, objectId );
			ps.setInt( 2, paramId );
			// The time comes from the application's clock, not from the database.
			ps.setTimestamp( 3, new Timestamp( System.currentTimeMillis() ) );
			ps.setInt( 4, userId );
			ps.setString( 5, text );
			ps.executeUpdate();
		}
	}

	/**
	 * История значений параметра объекта по времени; paramType - код типа параметра
	 * (EntitySpecAttrType), у неизвестного типа истории нет.
	 */
	public List<ParameterHistoryEntry> getParameterHistory( int objectId, int paramId, int paramType )
		throws SQLException
	{
		List<ParameterHistoryEntry> result = new ArrayList<>();
		// A type code with no constant or no table gives an empty list, and no query runs.
		String table = getLogTable( paramType );
		if( table == null )
		{
			return result;
		}
		// The LEFT JOIN keeps rows whose uid has no user. Rows are ordered by time, and ties on dt
		// are broken by id.
		String query = "SELECT l.uid, l.dt, l.value, u.name FROM " + table + " AS l LEFT JOIN user AS u ON u.id=l.uid"
			+ " WHERE l.object_id=? AND l.param_id=? ORDER BY l.dt, l.id";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, objectId );
			ps.setInt( 2, paramId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					// Columns 1 to 4 are uid, dt, value and name. With no matching user, uid 15
					// shows as the text "15".
					result.add( new ParameterHistoryEntry()
						.setUser( rs.getString( 4 ) != null ? rs.getString( 4 ) : String.valueOf( rs.getInt( 1 ) ) )
						.setDate( rs.getTimestamp( 2 ) )
						.setValue( rs.getString( 3 ) ) );
				}
			}
		}
		return result;
	}

	/**
	 * Удаляет историю значений параметра объекта.
	 */
	public void clearParameterHistory( int objectId, int paramId, int paramType )
		throws SQLException
	{
		// An unknown type returns quietly, with nothing deleted.
		String table = getLogTable( paramType );
		if( table == null )
		{
			return;
		}
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE object_id=? AND param_id=?" ) )
		{
			ps.setInt( 1, objectId );
			ps.setInt( 2, paramId );
			ps.executeUpdate();
		}
	}

	/**
	 * Таблица истории параметров типа paramType (EntitySpecAttrType) или null.
	 */
	private static String getLogTable( int paramType )
	{
		// For example, the BOOLEAN code maps to object_param_value_flag and then to
		// object_param_value_flag_log. Map.get gives null for a type with no table, so
		// Optional.map turns it into an empty result and the method returns null.
		return EntitySpecAttrType.optEntitySpecAttrType( paramType )
			.map( VALUE_TABLES::get )
			.map( table -> table + "_log" )
			.orElse( null );
	}
}
