/*
 * Stores object parameter definitions in the "object_param" table, with a title, a type, a comment
 * and a history flag. The table keeps its own type numbers 1 to 5, while the bean carries
 * EntitySpecAttrType codes. getFromRS and updateImpl therefore convert between the two in opposite
 * directions through a pair of private mappings.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class ObjectParameterGroupAttrDao
	extends AbstractDirectoryIdDao<ObjectParameterGroupAttr>
{
	public ObjectParameterGroupAttrDao( Connection con )
	{
		super( con, "object_param", 0 );
	}

	/**
	 * Maps a stored type number to an EntitySpecAttrType code. For example, stored 3 becomes the
	 * DATE code, and an unknown number becomes 0.
	 */
	private  static int toEntityType( int parameterType )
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

	/**
	 * The inverse of toEntityType, so a stored 3 read as DATE is written back as 3. Any other
	 * attribute type is stored as 0.
	 */
	private static int toParameterType( int entitySpecAttrTypeId )
	{
		switch( EntitySpecAttrType.optEntitySpecAttrType( entitySpecAttrTypeId ).get() )
		{
			case TEXT:
				return 1;
			case LIST:
				return 2;
			case DATE:
				return 3;
			case ADDRESS:
				return 4;
			case BOOLEAN:
				return 5;
			default:
				return 0;
		}
	}

	@Override
	protected ObjectParameterGroupAttr getFromRS( ResultSet rs ) throws SQLException, BGException
	{
		return new ObjectParameterGroupAttr()
			.setId( rs.getInt( "id" ) )
			.setTitle( rs.getString( "title" ) )
			.setType( toEntityType( rs.getInt( "type" ) ) )
			.setComment( rs.getString( "comment" ) )
			.setHistory( rs.getBoolean( "history" ) );
	}

	@Override
	protected void updateImpl( ObjectParameterGroupAttr objectParameterGroupAttr ) throws BGException, SQLException
	{
		Objects.requireNonNull( objectParameterGroupAttr );

		boolean update = objectParameterGroupAttr.getId() > 0;
		// A positive id updates the row in place. Otherwise a new row is inserted with no explicit
		// id.
		String query = ( update ? "UPDATE " : "INSERT INTO ") + this.tableName + " SET title=?, type=?, comment=?, history=?" + ( update ? " WHERE id=?" : "" );
		try (PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ))
		{
			int index = 1;
			ps.setString( index++, objectParameterGroupAttr.getTitle() );
			ps.setInt( index++, toParameterType( objectParameterGroupAttr.getType() ) );
			ps.setString( index++, objectParameterGroupAttr.getComment() );
			ps.setBoolean( index++, objectParameterGroupAttr.isHistory() );

			if( update )
				ps.setInt( index++, objectParameterGroupAttr.getId() );

			ps.executeUpdate();

			// After an insert, the generated key is copied back into the bean so callers see the
			// new id.
			if( !update )
				objectParameterGroupAttr.setId( ServerUtils.lastInsertId( ps ) );

		}
	}

	@Override
	public ObjectParameterGroupAttr getDirectoryItem( String title ) throws Exception
	{
		// Looks up a single definition by its exact title.
		return super.get( "title=?", title );
	}

	public List<ObjectParameterGroupAttr> directoryItems() throws Exception
	{
		// Lists every definition with no filter condition and no parameters.
		return super.list( null, null, new Object[0] );
	}
}
