/*
 * Reads and rewrites the usage history of one number resource at a time, in the table that
 * AbstractDaoConstant names from number_resource_use and the module id. Reading maps each row to a
 * NumberResourceUse. Writing replaces the resource's whole history with the given list, so any
 * change is made by passing the full new list.
 */
package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.common.TimeUtils;

/**
 * История использования номерных ресурсов модуля (таблица number_resource_use[_модуль]).
 */
public class NumberResourceUseManager
	extends AbstractDaoConstant
{
	public NumberResourceUseManager( Connection con, int moduleId )
	{
		// The base class supplies the con and tableName used by the queries below.
		super( con, "number_resource_use", moduleId );
	}

	/**
	 * Записи использования ресурса по началу, текущая - последняя.
	 */
	public List<NumberResourceUse> getResourceUse( int resourceId )
		throws BGException
	{
		List<NumberResourceUse> result = new ArrayList<>();
		// Sorted by start date, with id breaking ties, so the latest start comes last; in MySQL,
		// rows with a NULL date1 sort first.
		try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + tableName + " WHERE resource_id=? ORDER BY date1, id" ) )
		{
			ps.setInt( 1, resourceId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					NumberResourceUse use = new NumberResourceUse();
					use.setResourceId( rs.getInt( "resource_id" ) );
					use.setContractId( rs.getInt( "cid" ) );
					use.setDateFrom( rs.getTimestamp( "date1" ) );
					use.setDateTo( rs.getTimestamp( "date2" ) );
					use.setDateReserve( rs.getTimestamp( "date_reserve" ) );
					use.setComment( rs.getString( "comment" ) );
					use.setUserId( rs.getInt( "uid" ) );
					result.add( use );
				}
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	 * Заменяет записи использования ресурса записями useList в их порядке.
	 */
	public void updateResourceUse( int resourceId, List<NumberResourceUse> useList )
		throws BGException
	{
		try
		{
			// Every old row of the resource is deleted first, so an empty useList leaves the
			// resource with no history.
			try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE resource_id=?" ) )
			{
				ps.setInt( 1, resourceId );
				ps.executeUpdate();
			}
			String query = "INSERT INTO " + tableName + " SET resource_id=?, cid=?, date1=?, date2=?, date_reserve=?, comment=?, uid=?";
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				for( NumberResourceUse use : useList )
				{
					// The resourceId argument is written, not the one stored in each use; one
					// statement is reused, with all seven parameters set again for every entry.
					ps.setInt( 1, resourceId );
					ps.setInt( 2, use.getContractId() );
					ps.setTimestamp( 3, TimeUtils.convertDateToTimestamp( use.getDateFrom() ) );
					ps.setTimestamp( 4, TimeUtils.convertDateToTimestamp( use.getDateTo() ) );
					ps.setTimestamp( 5, TimeUtils.convertDateToTimestamp( use.getDateReserve() ) );
					ps.setString( 6, use.getComment() );
					ps.setInt( 7, use.getUserId() );
					ps.executeUpdate();
				}
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}
}
