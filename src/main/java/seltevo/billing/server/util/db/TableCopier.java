package seltevo.billing.server.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Копирование записей таблицы с заменой значений части колонок.
 */
public class TableCopier
{
	private final Connection con;

	public TableCopier( Connection con )
	{
		this.con = con;
	}

	/**
	 * Копирует записи таблицы table по условию where: колонки из valuesPairs получают заданные
	 * значения, остальные - значения исходной записи, кроме колонки id, которую копия получает
	 * новой (если id нет в valuesPairs).
	 *
	 * @return код последней копии или 0, если копий нет или у таблицы нет автоматического кода
	 */
	public int copyRecord( String table, String where, Map<String, ColumnValue> valuesPairs )
		throws SQLException
	{
		// All rows are read, and the select is closed, before any insert, so copies that also
		// match where are not copied again.
		List<Map<String, ColumnValue>> rows = new ArrayList<>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + table + " WHERE " + where );
			 ResultSet rs = ps.executeQuery() )
		{
			ResultSetMetaData meta = rs.getMetaData();
			while( rs.next() )
			{
				// LinkedHashMap keeps the column order, so the column list, the placeholders and
				// the bound parameters line up.
				Map<String, ColumnValue> row = new LinkedHashMap<>();
				for( int i = 1; i <= meta.getColumnCount(); i++ )
				{
					String column = meta.getColumnLabel( i );
					// Keys of valuesPairs are compared with the column labels exactly as the
					// driver reports them.
					ColumnValue value = valuesPairs.get( column );
					if( value != null )
					{
						row.put( column, value );
					}
					else if( !"id".equals( column ) )
					{
						row.put( column, new ColumnValue( true, rs.getObject( i ) ) );
					}
				}
				rows.add( row );
			}
		}

		int result = 0;
		for( Map<String, ColumnValue> row : rows )
		{
			StringBuilder values = new StringBuilder();
			for( ColumnValue value : row.values() )
			{
				// Parameters become "?" and SQL-text values are written as they are. {a: parameter
				// 5, b: text NULL} gives (`a`, `b`) VALUES (?, NULL).
				values.append( values.length() > 0 ? ", " : "" ).append( value.isParameter() ? "?" : value.getValue() );
			}
			String query = "INSERT INTO " + table + " (`" + String.join( "`, `", row.keySet() ) + "`) VALUES (" + values + ")";
			try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
			{
				// Parameter indexes count only the parameter columns, in the same map order as the
				// placeholders.
				int index = 1;
				for( ColumnValue value : row.values() )
				{
					if( value.isParameter() )
					{
						ps.setObject( index++, value.getValue() );
					}
				}
				ps.executeUpdate();
				try( ResultSet keys = ps.getGeneratedKeys() )
				{
					// Each insert overwrites result, so only the last copy's key is returned.
					result = keys.next() ? keys.getInt( 1 ) : 0;
				}
			}
		}
		return result;
	}

	/**
	 * Записывает значение value в колонку column записей таблицы table по условию where.
	 */
	public void updateColumn( String table, String column, String value, String where )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "UPDATE " + table + " SET `" + column + "`=? WHERE " + where ) )
		{
			ps.setString( 1, value );
			ps.executeUpdate();
		}
	}
}
