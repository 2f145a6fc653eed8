package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParam;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Параметры объектов договора (таблица object_param). В таблице тип параметра хранится своим
 * кодом 1-5 (текст, список, дата, адрес, флаг), в ObjectParam.typeId отдаётся код EntitySpecAttrType.
 */
public class ObjectParamDao
{
	private final Connection con;

	public ObjectParamDao( Connection con )
	{
		this.con = con;
	}

	/**
	 * Все параметры объектов по коду параметра.
	 */
	public Map<Integer, ObjectParam> getParamMap()
		throws SQLException
	{
		Map<Integer, ObjectParam> result = new HashMap<>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, type FROM object_param" );
			 ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				ObjectParam param = new ObjectParam();
				param.setId( rs.getInt( "id" ) );
				param.setTitle( rs.getString( "title" ) );
				param.setTypeId( toEntityType( rs.getInt( "type" ) ) );
				result.put( param.getId(), param );
			}
		}
		return result;
	}

	/**
	 * Код типа из object_param в код EntitySpecAttrType; неизвестный код даёт 0.
	 */
	private static int toEntityType( int parameterType )
	{
		switch( parameterType )
		{
			case 1:
				return EntitySpecAttrType.TEXT.getCode();
			case 2:
				return EntitySpecAttrType.LIST.getCode();
			case 3:
				return EntitySpecAttrType.DATE.getCode();
			case 4:
				return EntitySpecAttrType.ADDRESS.getCode();
			case 5:
				return EntitySpecAttrType.BOOLEAN.getCode();
			default:
				return 0;
		}
	}
}
