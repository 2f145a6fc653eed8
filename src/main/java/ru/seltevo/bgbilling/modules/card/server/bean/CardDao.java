package ru.seltevo.bgbilling.modules.card.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Карты экземпляра модуля карт (таблица card_код модуля): code - номер карты, pin - PIN-код
 * (открытым текстом или хешем), date1 и date2 - первый и последний день срока действия.
 */
public class CardDao
	extends AbstractDaoConstant
{
	public CardDao( Connection con, int moduleId )
	{
		super( con, Constants.TABLE_CARD, moduleId );
	}

	/**
	 * Карта с номером code или null.
	 */
	public Card findCard( String code )
		throws BGException
	{
		// code is compared as a string, although Card keeps it as a long.
		try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + tableName + " WHERE code=?" ) )
		{
			ps.setString( 1, code );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( !rs.next() )
				{
					return null;
				}
				// Read once so that null can be kept: a card without date2 has no end bound.
				Date dateEnd = rs.getDate( "date2" );
				return new Card()
					.setId( rs.getInt( "id" ) )
					.setCardCode( Utils.parseLong( rs.getString( "code" ) ) )
					.setCardPinCode( rs.getString( "pin" ) )
					.setSeriesId( rs.getInt( "series_id" ) )
					.setType( rs.getInt( "type" ) )
					.setPatternId( rs.getInt( "pattern_id" ) )
					.setStatus( rs.getInt( "status" ) )
					.setContractId( rs.getInt( "cid" ) )
					.setDateBegin( TimeUtils.convertSqlDateToDate( rs.getDate( "date1" ) ) )
					.setDateEnd( dateEnd != null ? new Date( TimeUtils.convertDateToMillisTo( Calendar.getInstance(), dateEnd ) ) : null )
					.setServicePayId( rs.getInt( "sid" ) )
					.setPaymentType( rs.getInt( "pt" ) )
					.setSumma( rs.getLong( "summa" ) );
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
		// Runs on the given connection, not the one the DAO was built with, so the update belongs
		// to that connection's transaction.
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
	 * Переводит карту в статус status на её договор, если статус карты с её чтения не изменился.
	 *
	 * @return false, если карту успели изменить
	 */
	public boolean activated( Card card, int status )
		throws BGException
	{
		// status=? holds the status read earlier; if another activation changed it in between, no
		// row matches.
		try( PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET status=?, cid=? WHERE id=? AND status=?" ) )
		{
			ps.setInt( 1, status );
			ps.setInt( 2, card.getContractId() );
			ps.setInt( 3, card.getId() );
			ps.setInt( 4, card.getStatus() );
			// No row updated: the card changed or was deleted since it was read, and the card
			// object is left unchanged.
			if( ps.executeUpdate() == 0 )
			{
				return false;
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		// The in-memory status changes only after the row is updated.
		card.setStatus( status );
		return true;
	}
}
