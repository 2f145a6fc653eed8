/*
 * Supplies one page of a contract's status log as table rows with five text columns: time set,
 * period, status, user and comment. The query joins the status dictionary and the users with LEFT
 * JOIN, so a log row is kept even when its status or user has no match. The total row count comes
 * from SQL_CALC_FOUND_ROWS and is read back through ServerUtils.foundRows after the page has been
 * fetched.
 */
package ru.seltevo.bgbilling.kernel.contract.status.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableData;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.server.BGDataSource;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

/**
 * Источник данных "StatusLog": журнал установки статусов (contract_status_log) договора
 * params.contractId и его объекта (параметр objectId, 0 - сам договор), новые записи первыми.
 */
public class StatusLogDataSource
	implements BGDataSource
{
	@Override
	public BGUTableData getData( Connection con, BGUTableParams params )
		throws Exception
	{
		BGUTableData result = new BGUTableData();
		result.setColumns( List.of( "Время", "Период", "Статус", "Пользователь", "Комментарий" ) );
		Page page = params.getPage();

		// Sorting by l.id as well orders entries that share the same time, so the rows on each
		// page stay stable.
		String query = "SELECT SQL_CALC_FOUND_ROWS l.dt, l.date1, l.date2, l.status, s.title, u.name, l.comment"
					   + " FROM contract_status_log AS l"
					   + " LEFT JOIN contract_status_list AS s ON s.id=l.status"
					   + " LEFT JOIN user AS u ON u.id=l.uid"
					   + " WHERE l.cid=? AND l.object_id=?"
					   + " ORDER BY l.dt DESC, l.id DESC" + Page.toSqlLimit( page );
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, params.getContractId() );
			// objectId comes from the free parameters with 0 as the fallback, and 0 selects
			// entries of the contract itself.
			ps.setInt( 2, Utils.parseInt( params.getParams().get( "objectId" ), 0 ) );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					BGUTableData.Row row = new BGUTableData.Row();
					// For the status column the numeric code is passed as the fallback to the
					// dictionary title, which the LEFT JOIN may not find.
					row.setValues( List.of( TimeUtils.format( rs.getTimestamp( 1 ), "dd.MM.yyyy HH:mm:ss" ),
						TimeUtils.formatDate( rs.getDate( 2 ) ) + " - " + TimeUtils.formatDate( rs.getDate( 3 ) ),
						Utils.maskBlank( rs.getString( 5 ), String.valueOf( rs.getInt( 4 ) ) ),
						Utils.maskBlank( rs.getString( 6 ), "" ),
						Utils.maskBlank( rs.getString( 7 ), "" ) ) );
					result.getRows().add( row );
				}
			}
		}
		// Runs after the select on the same connection, because MySQL FOUND_ROWS reports on the
		// most recent SQL_CALC_FOUND_ROWS query.
		Page.setRecordCount( page, ServerUtils.foundRows( con ) );
		result.setPage( page );
		return result;
	}
}
