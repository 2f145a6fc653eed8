/*
 * Looks up card series titles in the per-module table named card_series_ followed by the module
 * id. The connection is borrowed from the caller, kept for the manager's life and never closed
 * here. Any SQLException reaches the caller unchanged.
 */
package ru.seltevo.bgbilling.modules.card.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Серии карт модуля карт (таблица card_series_модуль).
 */
public class CardSeriesManager
{
	private final Connection con;

	private final int moduleId;

	public CardSeriesManager( Connection con, int moduleId )
	{
		this.con = con;
		this.moduleId = moduleId;
	}

	/**
	 * Название серии seriesId или null, если серии нет.
	 */
	public String getSeriesTitle( int seriesId )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT title FROM card_series_" + moduleId + " WHERE id=?" ) )
		{
			ps.setInt( 1, seriesId );
			try( ResultSet rs = ps.executeQuery() )
			{
				// Only the first matching row is read.
				return rs.next() ? rs.getString( 1 ) : null;
			}
		}
	}
}
