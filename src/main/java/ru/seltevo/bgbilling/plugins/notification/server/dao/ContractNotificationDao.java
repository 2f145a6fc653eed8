package ru.seltevo.bgbilling.plugins.notification.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.plugins.notification.common.bean.ContractNotification;
import ru.seltevo.bgbilling.server.util.ServerUtils;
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
		boolean update = notification.getId() > 0;
		try( PreparedStatement ps = con.prepareStatement( (update ? "UPDATE " : "INSERT INTO ") + tableName
			+ " SET cid=?, dt=?, title=?, text=?, is_read=?" + (update ? " WHERE id=?" : ""), Statement.RETURN_GENERATED_KEYS ) )
		{
			ps.setInt( 1, notification.getContractId() );
			ps.setTimestamp( 2, TimeUtils.convertDateToTimestamp( notification.getDate() ) );
			ps.setString( 3, notification.getTitle() );
			ps.setString( 4, notification.getText() );
			ps.setBoolean( 5, notification.isRead() );
			if( update )
			{
				ps.setInt( 6, notification.getId() );
			}
			ps.executeUpdate();
			if( !update )
			{
				notification.setId( ServerUtils.lastInsertId( ps ) );
			}
		}
	}
}
