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

		try( PreparedStatement ps = con.prepareStatement( "SELECT param_id, value FROM object_param_value_text WHERE object_id=?" ) )
		{
			ps.setInt( 1, objectId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					ParamTextValue value = new ParamTextValue();
					value.setValue( rs.getString( "value" ) );
					result.put( rs.getInt( "param_id" ), value );
				}
			}
		}

		try( PreparedStatement ps = con.prepareStatement( "SELECT param_id, value FROM object_param_value_list WHERE object_id=?" ) )
		{
			ps.setInt( 1, objectId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					ParamListValue value = new ParamListValue();
					value.setValue( rs.getInt( "value" ) );
					result.put( rs.getInt( "param_id" ), value );
				}
			}
		}

		try( PreparedStatement ps = con.prepareStatement( "SELECT param_id, value FROM object_param_value_date WHERE object_id=?" ) )
		{
			ps.setInt( 1, objectId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					ParamDateValue value = new ParamDateValue();
					value.setValue( rs.getDate( "value" ) );
					result.put( rs.getInt( "param_id" ), value );
				}
			}
		}

		try( PreparedStatement ps = con.prepareStatement( "SELECT param_id, address FROM object_param_value_address WHERE object_id=?" ) )
		{
			ps.setInt( 1, objectId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					ParamAddressValue value = new ParamAddressValue();
					value.setAddress( rs.getString( "address" ) );
					result.put( rs.getInt( "param_id" ), value );
				}
			}
		}

		try( PreparedStatement ps = con.prepareStatement( "SELECT param_id, value FROM object_param_value_flag WHERE object_id=?" ) )
		{
			ps.setInt( 1, objectId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					ParamFlagValue value = new ParamFlagValue();
					value.setValue( rs.getBoolean( "value" ) );
					result.put( rs.getInt( "param_id" ), value );
				}
			}
		}

		return result;
	}
}
