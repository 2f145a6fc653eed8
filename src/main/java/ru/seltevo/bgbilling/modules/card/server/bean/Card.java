package ru.seltevo.bgbilling.modules.card.server.bean;

import java.util.Date;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Id;

/**
 * Карта модуля карт (строка таблицы card_модуль): номер и PIN-код, серия, тип, шаблон договора,
 * который создаётся по карте, период действия (конец - последний момент срока), статус (0 -
 * заблокирована, 1 - не активирована, 2 - активирована для логина, 3 - активирована для баланса),
 * договор, к которому она привязана, и сумма, которую карта зачисляет платежом.
 */
public class Card
	extends Id
{
	/**
	 * long, parsed from the string code column.
	 */
	private long cardCode;
	/**
	 * Holds the pin column as read, either the PIN itself or its hash.
	 */
	private String cardPinCode;
	private int seriesId;
	private int type;
	private int patternId;
	private int status;
	private int contractId;
	private Date dateBegin;
	/**
	 * Set by CardDao as the end bound of the last day; null means no end.
	 */
	private Date dateEnd;
	/** Услуга, которая должна быть у пополняемого договора. */
	private int servicePayId;
	/** Тип платежа, которым зачисляется сумма карты. */
	private int paymentType;
	/**
	 * The amount credited by the payment when the card is activated for balance.
	 */
	private long summa;

	/**
	 * Overridden only to return Card, so findCard can chain the setters.
	 */
	@Override
	public Card setId( int id )
	{
		super.setId( id );
		return this;
	}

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

	public Date getDateBegin()
	{
		return dateBegin;
	}

	public Card setDateBegin( Date dateBegin )
	{
		this.dateBegin = dateBegin;
		return this;
	}

	public Date getDateEnd()
	{
		return dateEnd;
	}

	public Card setDateEnd( Date dateEnd )
	{
		this.dateEnd = dateEnd;
		return this;
	}

	public int getServicePayId()
	{
		return servicePayId;
	}

	public Card setServicePayId( int servicePayId )
	{
		this.servicePayId = servicePayId;
		return this;
	}

	public int getPaymentType()
	{
		return paymentType;
	}

	public Card setPaymentType( int paymentType )
	{
		this.paymentType = paymentType;
		return this;
	}

	public long getSumma()
	{
		return summa;
	}

	public Card setSumma( long summa )
	{
		this.summa = summa;
		return this;
	}

	/**
	 * Действует ли карта в день date: начало и конец периода включаются, без даты граница не
	 * задана.
	 */
	public boolean checkPeriod( Date date )
	{
		// Because dateEnd is the end bound of its last day, any moment on that day still passes.
		return TimeUtils.dateInRange( date, dateBegin, dateEnd );
	}
}
