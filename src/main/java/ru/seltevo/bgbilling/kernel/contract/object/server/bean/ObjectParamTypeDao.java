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

	/**
	 * Добавляет параметр в конец списка параметров типа.
	 */
	public void addTypeParam( ObjectParamType typeParam )
		throws SQLException
	{
		// The new row gets the highest pos plus one. An empty type gets 1; positions 1, 2 and 5
		// give 6.
		String query = "INSERT INTO object_type_param (type_id, param_id, pos)"
			+ " SELECT ?, ?, IFNULL(MAX(pos), 0) + 1 FROM object_type_param WHERE type_id=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, typeParam.getTypeId() );
			ps.setInt( 2, typeParam.getParamId() );
			// The third placeholder repeats typeId for the WHERE of the SELECT.
			ps.setInt( 3, typeParam.getTypeId() );
			ps.executeUpdate();
		}
	}

	/**
	 * Убирает параметр из списка параметров типа.
	 */
	public void deleteTypeParam( ObjectParamType typeParam )
		throws SQLException
	{
		// The pos values of the remaining rows are not renumbered, so a gap is left. Adding still
		// goes to the end because MAX is used, and move closes the gap.
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM object_type_param WHERE type_id=? AND param_id=?" ) )
		{
			ps.setInt( 1, typeParam.getTypeId() );
			ps.setInt( 2, typeParam.getParamId() );
			ps.executeUpdate();
		}
	}

	/**
	 * Меняет параметр местами с предыдущим в списке параметров типа; у первого ничего не меняется.
	 */
	public void moveUp( ObjectParamType typeParam )
		throws SQLException
	{
		move( typeParam, true );
	}

	/**
	 * Меняет параметр местами со следующим в списке параметров типа; у последнего ничего не
	 * меняется.
	 */
	public void moveDown( ObjectParamType typeParam )
		throws SQLException
	{
		move( typeParam, false );
	}

	/**
	 * The target is looked up in pos order. Without a break, a repeated param_id resolves to its
	 * last occurrence.
	 */
	private void move( ObjectParamType typeParam, boolean up )
		throws SQLException
	{
		List<ObjectParamType> list = getTypeParamList( typeParam.getTypeId() );
		int index = -1;
		for( int i = 0; i < list.size(); i++ )
		{
			if( list.get( i ).getParamId() == typeParam.getParamId() )
			{
				index = i;
			}
		}
		int other = up ? index - 1 : index + 1;
		// Nothing changes when the parameter is not in the list, or is already first for up or
		// last for down.
		if( index < 0 || other < 0 || other >= list.size() )
		{
			return;
		}
		// A remove followed by an insert swaps the parameter with its neighbour. For [A, B, C],
		// moving C up gives [A, C, B].
		list.add( other, list.remove( index ) );

		// Every row is renumbered 1 to n, which also closes any gaps left by deleteTypeParam.
		try( PreparedStatement ps = con.prepareStatement( "UPDATE object_type_param SET pos=? WHERE type_id=? AND param_id=?" ) )
		{
			for( int i = 0; i < list.size(); i++ )
			{
				ps.setInt( 1, i + 1 );
				ps.setInt( 2, typeParam.getTypeId() );
				ps.setInt( 3, list.get( i ).getParamId() );
				ps.executeUpdate();
			}
		}
	}
}
