package ru.seltevo.bgbilling.modules.card.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Карты модуля карт (таблица card_модуль).
 */
public class CardDao
{
	private final Connection con;

	private final String tableName;

	public CardDao( Connection con, int moduleId )
	{
		this.con = con;
		this.tableName = "card_" + moduleId;
	}

	/**
	 * Карта с номером code или null.
	 */
	public Card findCard( String code )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + tableName + " WHERE code=?" ) )
		{
			ps.setLong( 1, Utils.parseLong( code ) );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( !rs.next() )
				{
					return null;
				}
				Card card = new Card()
					.setCardCode( rs.getLong( "code" ) )
					.setCardPinCode( rs.getString( "pin" ) )
					.setSeriesId( rs.getInt( "series_id" ) )
					.setType( rs.getInt( "type" ) )
					.setPatternId( rs.getInt( "pattern_id" ) )
					.setStatus( rs.getInt( "status" ) )
					.setContractId( rs.getInt( "cid" ) )
					.setDateBegin( TimeUtils.convertSqlDateToDate( rs.getDate( "date1" ) ) )
					.setDateEnd( TimeUtils.convertSqlDateToDate( rs.getDate( "date2" ) ) );
				card.setId( rs.getInt( "id" ) );
				return card;
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Привязывает карту card к договору contractId с дня date.
	 */
	public void addCardToContract( Connection con, Calendar date, Card card, int contractId )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET cid=?, activate_date=? WHERE id=?" ) )
		{
			ps.setInt( 1, contractId );
			ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( date ) );
			ps.setInt( 3, card.getId() );
			ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Активирует карту card для её договора: статус status вместо статуса card, если карту не
	 * изменили с её чтения; true, если карта активирована этим вызовом.
	 */
	public boolean activated( Card card, int status )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET status=?, cid=? WHERE id=? AND status=?" ) )
		{
			ps.setInt( 1, status );
			ps.setInt( 2, card.getContractId() );
			ps.setInt( 3, card.getId() );
			ps.setInt( 4, card.getStatus() );
			if( ps.executeUpdate() == 0 )
			{
				return false;
			}
			card.setStatus( status );
			return true;
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}
}
