package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamAddressValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamDateValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamFlagValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamTextValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamValue;

/**
 * Значения параметров объектов договора. Значения каждого типа лежат в своей таблице
 * object_param_value_text, _list, _date, _address, _flag (object_id, param_id).
 */
public class ParamValueManager
{
	/**
	 * Значение параметра из строки выборки.
	 */
	@FunctionalInterface
	private interface ValueReader
	{
		ParamValue read( ResultSet rs )
			throws SQLException;
	}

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
		Map<Integer, ParamValue> result = new HashMap<>();

		addValues( result, objectId, "SELECT param_id, value FROM object_param_value_text WHERE object_id=?", rs -> {
			ParamTextValue value = new ParamTextValue();
			value.setValue( rs.getString( "value" ) );
			return value;
		} );
		addValues( result, objectId, "SELECT param_id, value FROM object_param_value_list WHERE object_id=?", rs -> {
			ParamListValue value = new ParamListValue();
			value.setValue( rs.getInt( "value" ) );
			return value;
		} );
		addValues( result, objectId, "SELECT param_id, value FROM object_param_value_date WHERE object_id=?", rs -> {
			ParamDateValue value = new ParamDateValue();
			value.setValue( rs.getDate( "value" ) );
			return value;
		} );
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
}
