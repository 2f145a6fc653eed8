/*
 * Maps telephony accounts to rows of the module's voice_account table for the generic
 * AbstractIdDao, which supplies list, update and the statement helpers. This class adds the row
 * reader, the column list used for saving and a per-contract filter. AutoCloseable lets callers
 * open the DAO in try-with-resources.
 */
package ru.seltevo.bgbilling.modules.voice.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.modules.voice.common.bean.VoiceAccount;
import ru.seltevo.common.TimeUtils;

/**
 * Аккаунты телефонии договоров модуля (таблица voice_account_модуль).
 */
public class VoiceAccountDao
	extends AbstractIdDao<VoiceAccount>
	implements AutoCloseable
{
	public VoiceAccountDao( Connection con, int moduleId )
	{
		super( con, "voice_account", moduleId );
	}

	/**
	 * Аккаунты договора в порядке кодов.
	 */
	public List<VoiceAccount> list( int contractId )
		throws SQLException
	{
		// Filters on column cid, with the contract id as the only bound value, and sorts by id
		// ascending.
		return list( "cid=?", "id", contractId );
	}

	@Override
	protected VoiceAccount getFromRS( ResultSet rs )
		throws SQLException
	{
		VoiceAccount result = new VoiceAccount()
			.setTypeId( rs.getInt( "type_id" ) )
			.setContractId( rs.getInt( "cid" ) )
			.setNumber( rs.getLong( "number" ) )
			.setDeviceId( rs.getInt( "device_id" ) )
			.setDateFrom( TimeUtils.convertSqlDateToDate( rs.getDate( "date1" ) ) )
			.setLineCount( rs.getInt( "line_count" ) )
			.setLogin( rs.getString( "login" ) )
			.setPassword( rs.getString( "password" ) )
			.setComment( rs.getString( "comment" ) );
		// VoiceAccount does not override setId, so the id is set outside the chain.
		result.setId( rs.getInt( "id" ) );
		return result;
	}

	@Override
	protected void updateImpl( VoiceAccount account )
		throws SQLException
	{
		try( PreparedStatement ps = prepareStatement( account, "type_id=?, cid=?, number=?, device_id=?, date1=?, line_count=?, login=?, password=?, comment=?" ) )
		{
			// A running index keeps the nine parameters in step with the column list in the SQL
			// text. After the ninth one is set, index is 10, and that value is handed to
			// executeUpdate together with the statement.
			int index = 1;
			ps.setInt( index++, account.getTypeId() );
			ps.setInt( index++, account.getContractId() );
			ps.setLong( index++, account.getNumber() );
			ps.setInt( index++, account.getDeviceId() );
			ps.setDate( index++, TimeUtils.convertDateToSqlDate( account.getDateFrom() ) );
			ps.setInt( index++, account.getLineCount() );
			ps.setString( index++, account.getLogin() );
			ps.setString( index++, account.getPassword() );
			ps.setString( index++, account.getComment() );
			executeUpdate( account, index, ps );
		}
	}

	/**
	 * Соединение принадлежит вызывающему и здесь не закрывается.
	 */
	@Override
	public void close()
	{
	}
}
