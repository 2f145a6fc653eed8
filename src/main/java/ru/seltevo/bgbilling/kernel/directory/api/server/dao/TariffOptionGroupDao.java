/*
 * Reads and writes rows of tariff_option_group through one JDBC connection supplied by the caller,
 * turning each row's id and title columns into a TariffOptionGroup through getFromRS. Each method
 * opens and closes its own statement and result set. The connection itself is never closed or
 * committed here, so transaction control stays with whoever owns con. update inserts or overwrites
 * by id in a single statement using the MySQL-style ON DUPLICATE KEY clause.
 */
package ru.seltevo.bgbilling.kernel.directory.api.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.directory.api.common.bean.TariffOptionGroup;

/**
 * Группы опций тарифа (таблица tariff_option_group).
 */
public class TariffOptionGroupDao
{
	/**
	 * Owned by the caller; every method runs on it, so all of them share the caller's transaction.
	 */
	private final Connection con;

	public TariffOptionGroupDao( Connection con )
	{
		this.con = con;
	}

	/**
	 * Все группы по названию.
	 */
	public List<TariffOptionGroup> list()
		throws SQLException
	{
		List<TariffOptionGroup> result = new ArrayList<>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM tariff_option_group ORDER BY title" );
			 ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				result.add( getFromRS( rs ) );
			}
		}
		return result;
	}

	/**
	 * Группа по коду или null.
	 */
	public TariffOptionGroup get( String id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM tariff_option_group WHERE id=?" ) )
		{
			ps.setString( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				// Only the first row is read. An id with no row yields null rather than an
				// exception.
				return rs.next() ? getFromRS( rs ) : null;
			}
		}
	}

	/**
	 * Записывает группу под её кодом: новую добавляет, существующую изменяет.
	 */
	public void update( TariffOptionGroup group )
		throws SQLException
	{
		// When no row with a clashing key exists, a row is inserted. When the key matches an
		// existing row, only title is replaced: for example, an existing row with id "a" and title
		// "X", updated with title "Y", keeps id "a" and gets title "Y".
		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO tariff_option_group (id, title) VALUES (?, ?) ON DUPLICATE KEY UPDATE title=VALUES(title)" ) )
		{
			ps.setString( 1, group.getId() );
			ps.setString( 2, group.getTitle() );
			ps.executeUpdate();
		}
	}

	/**
	 * An id with no row is not an error; executeUpdate simply affects zero rows.
	 */
	public void delete( String id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM tariff_option_group WHERE id=?" ) )
		{
			ps.setString( 1, id );
			ps.executeUpdate();
		}
	}

	/**
	 * Columns are read by name, so the SELECT * queries above must return id and title; any other
	 * columns are ignored.
	 */
	private TariffOptionGroup getFromRS( ResultSet rs )
		throws SQLException
	{
		TariffOptionGroup group = new TariffOptionGroup();
		group.setId( rs.getString( "id" ) );
		group.setTitle( rs.getString( "title" ) );
		return group;
	}
}
