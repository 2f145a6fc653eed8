package ru.seltevo.bgbilling.modules.card.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.common.TimeUtils;

/**
 * Карты оплаты экземпляра модуля (таблица card_код модуля): code - номер карты, pin - PIN-код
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
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + tableName + " WHERE code=?" ) )
		{
			ps.setString( 1, code );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( !rs.next() )
				{
					return null;
				}
				return new Card()
					.setId( rs.getInt( "id" ) )
					.setCardPinCode( rs.getString( "pin" ) )
					.setDateBegin( rs.getDate( "date1" ) )
					.setDateEnd( new Date( TimeUtils.convertDateToMillisTo( Calendar.getInstance(), rs.getDate( "date2" ) ) ) )
					.setStatus( rs.getInt( "status" ) )
					.setServicePayId( rs.getInt( "sid" ) )
					.setPaymentType( rs.getInt( "pt" ) )
					.setSumma( rs.getLong( "summa" ) )
					.setContractId( rs.getInt( "cid" ) );
			}
		}
	}

	/**
	 * Переводит карту в статус status на её договор, если статус карты с её чтения не изменился.
	 *
	 * @return false, если карту успели изменить
	 */
	public boolean activated( Card card, int status )
		throws SQLException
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
		}
		card.setStatus( status );
		return true;
	}
}
