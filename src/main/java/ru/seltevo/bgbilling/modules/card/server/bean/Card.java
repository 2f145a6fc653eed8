package ru.seltevo.bgbilling.modules.card.server.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Карта оплаты: номер и PIN-код, срок действия, статус (0 - заблокирована, 1 - может быть
 * активирована, 2 - активирована для логина, 3 - активирована для баланса), сумма, которую она
 * зачисляет платежом, и договор, на который она активирована.
 */
public class Card
	extends Id
{
	private String cardPinCode;
	private Date dateBegin;
	/** Последний момент срока действия. */
	private Date dateEnd;
	private int status;
	/** Услуга, которая должна быть у пополняемого договора. */
	private int servicePayId;
	/** Тип платежа, которым зачисляется сумма карты. */
	private int paymentType;
	private long summa;
	private int contractId;

	@Override
	public Card setId( int id )
	{
		super.setId( id );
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

	public int getStatus()
	{
		return status;
	}

	public Card setStatus( int status )
	{
		this.status = status;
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

	public int getContractId()
	{
		return contractId;
	}

	public Card setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}
}
