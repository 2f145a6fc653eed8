package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParamType;

/**
 * Привязка параметров к типам объектов (таблица object_type_param): какие параметры есть у типа и
 * в каком порядке (pos).
 */
public class ObjectParamTypeDao
{
	private final Connection con;

	public ObjectParamTypeDao( Connection con )
	{
		this.con = con;
	}

	/**
	 * Параметры типа объекта в порядке pos.
	 */
	public List<ObjectParamType> getTypeParamList( int typeId )
		throws SQLException
	{
		List<ObjectParamType> result = new ArrayList<>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT param_id FROM object_type_param WHERE type_id=? ORDER BY pos" ) )
		{
			ps.setInt( 1, typeId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					ObjectParamType typeParam = new ObjectParamType();
					typeParam.setParamId( rs.getInt( "param_id" ) );
					result.add( typeParam );
				}
			}
		}
		return result;
	}
}
