/*
 * Bean for one contract notification as ContractNotificationDao maps it to and from a row. setId
 * is overridden to return this type, so a row builds in one chain. The read field mirrors the
 * is_read column.
 */
package ru.seltevo.bgbilling.plugins.notification.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Уведомление договора, которое абонент читает в личном кабинете.
 */
public class ContractNotification
	extends Id
{
	/**
	 * Contract the notification belongs to; the DAO lists and stores it through column cid.
	 */
	private int contractId;
	private Date date;
	private String title;
	private String text;
	/** Абонент открывал уведомление. */
	private boolean read;

	@Override
	public ContractNotification setId( int id )
	{
		super.setId( id );
		return this;
	}

	public int getContractId()
	{
		return contractId;
	}

	public ContractNotification setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public Date getDate()
	{
		return date;
	}

	public ContractNotification setDate( Date date )
	{
		this.date = date;
		return this;
	}

	public String getTitle()
	{
		return title;
	}

	public ContractNotification setTitle( String title )
	{
		this.title = title;
		return this;
	}

	public String getText()
	{
		return text;
	}

	public ContractNotification setText( String text )
	{
		this.text = text;
		return this;
	}

	public boolean isRead()
	{
		return read;
	}

	public ContractNotification setRead( boolean read )
	{
		this.read = read;
		return this;
	}
}
