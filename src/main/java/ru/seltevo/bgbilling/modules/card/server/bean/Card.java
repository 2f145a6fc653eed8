package ru.seltevo.bgbilling.modules.card.server.bean;

import java.util.Date;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Id;

/**
 * Карта модуля карт (строка таблицы card_модуль): номер и PIN-код, серия, тип, шаблон договора,
 * который создаётся по карте, период действия, статус (0 - заблокирована, 1 - не активирована, 2 -
 * активирована для логина, 3 - активирована для баланса) и договор, к которому она привязана.
 */
public class Card
	extends Id
{
	private long cardCode;
	private String cardPinCode;
	private int seriesId;
	private int type;
	private int patternId;
	private int status;
	private int contractId;
	private Date dateBegin;
	private Date dateEnd;

	public long getCardCode()
	{
		return cardCode;
	}

	public Card setCardCode( long cardCode )
	{
		this.cardCode = cardCode;
		return this;
	}

	public String getCardPinCode()
	{
		return cardPinCode;
	}

	public Card setCardPinCode( String cardPinCode )
	{
		this.cardPinCode = cardPinCode;
		return this;
	}

	public int getSeriesId()
	{
		return seriesId;
	}

	public Card setSeriesId( int seriesId )
	{
		this.seriesId = seriesId;
		return this;
	}

	public int getType()
	{
		return type;
	}

	public Card setType( int type )
	{
		this.type = type;
		return this;
	}

	public int getPatternId()
	{
		return patternId;
	}

	public Card setPatternId( int patternId )
	{
		this.patternId = patternId;
		return this;
	}

	public int getStatus()
	{
		return status;
	}

	public Card setStatus( int status )
	{
		this.status = status;
		return this;
	}

	public int getContractId()
	{
		return contractId;
	}

	public Card setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public Card setDateBegin( Date dateBegin )
	{
		this.dateBegin = dateBegin;
		return this;
	}

	public Card setDateEnd( Date dateEnd )
	{
		this.dateEnd = dateEnd;
		return this;
	}

	/**
	 * Действует ли карта в день date: начало и конец периода включаются, без даты граница не
	 * задана.
	 */
	public boolean checkPeriod( Date date )
	{
		return TimeUtils.dateInRange( date, dateBegin, dateEnd );
	}
}
