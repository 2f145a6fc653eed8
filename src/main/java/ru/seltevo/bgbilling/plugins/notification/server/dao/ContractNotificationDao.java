/*
 * Maps contract notifications to rows of the contract_notification table for the generic
 * AbstractIdDao, which supplies list, update and the statement helpers. This class gives the row
 * reader, the column list used for saving and a per-contract listing. Unlike the module DAOs, it
 * passes no module id, so one table holds notifications for all contracts.
 */
package ru.seltevo.bgbilling.plugins.notification.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.plugins.notification.common.bean.ContractNotification;
import ru.seltevo.common.TimeUtils;

/**
 * Уведомления договоров (таблица contract_notification).
 */
public class ContractNotificationDao
	extends AbstractIdDao<ContractNotification>
{
	public ContractNotificationDao( Connection con )
	{
		super( con, "contract_notification" );
	}

	/**
	 * Уведомления договора, новые первыми.
	 */
	public List<ContractNotification> list( int contractId )
		throws SQLException
	{
		// Sorted by dt descending, with id descending as the tie-break for equal dates.
		return list( "cid=?", "dt DESC, id DESC", contractId );
	}

	@Override
	protected ContractNotification getFromRS( ResultSet rs )
		throws SQLException
	{
		return new ContractNotification()
			.setId( rs.getInt( "id" ) )
			.setContractId( rs.getInt( "cid" ) )
			.setDate( TimeUtils.convertTimestampToDate( rs.getTimestamp( "dt" ) ) )
			.setTitle( rs.getString( "title" ) )
			.setText( rs.getString( "text" ) )
			.setRead( rs.getBoolean( "is_read" ) );
	}

	@Override
	protected void updateImpl( ContractNotification notification )
		throws SQLException
	{
		try( PreparedStatement ps = prepareStatement( notification, "cid=?, dt=?, title=?, text=?, is_read=?" ) )
		{
			ps.setInt( 1, notification.getContractId() );
			ps.setTimestamp( 2, TimeUtils.convertDateToTimestamp( notification.getDate() ) );
			ps.setString( 3, notification.getTitle() );
			ps.setString( 4, notification.getText() );
			ps.setBoolean( 5, notification.isRead() );
			// The five columns are bound at positions 1 to 5, so 6 is passed on to executeUpdate.
			// Adding a column means raising this number as well.
			executeUpdate( notification, 6, ps );
		}
	}
}
