/*
 * Data bean for one telephony account of a contract. VoiceAccountDao fills it from a result row
 * and writes it back. The id comes from Id, and every setter here returns this, so a whole row can
 * be copied in one chain.
 */
package ru.seltevo.bgbilling.modules.voice.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Аккаунт телефонии договора: тип, номер, устройство, дата начала, число линий, логин и пароль.
 */
public class VoiceAccount
	extends Id
{
	private int typeId;
	private int contractId;
	/**
	 * Held as a long so that phone numbers beyond the int range fit.
	 */
	private long number;
	private int deviceId;
	private Date dateFrom;
	/**
	 * VoiceAccountType.isNeedLines tells whether the account's type requires this value.
	 */
	private int lineCount;
	private String login;
	/**
	 * Kept exactly as the DAO reads and writes the column; this class does no hashing or masking.
	 */
	private String password;
	private String comment;

	public int getTypeId()
	{
		return typeId;
	}

	public VoiceAccount setTypeId( int typeId )
	{
		this.typeId = typeId;
		return this;
	}

	public int getContractId()
	{
		return contractId;
	}

	public VoiceAccount setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	/**
	 * Номер телефона; 0 - без номера.
	 */
	public long getNumber()
	{
		return number;
	}

	public VoiceAccount setNumber( long number )
	{
		this.number = number;
		return this;
	}

	public int getDeviceId()
	{
		return deviceId;
	}

	public VoiceAccount setDeviceId( int deviceId )
	{
		this.deviceId = deviceId;
		return this;
	}

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public VoiceAccount setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
		return this;
	}

	public int getLineCount()
	{
		return lineCount;
	}

	public VoiceAccount setLineCount( int lineCount )
	{
		this.lineCount = lineCount;
		return this;
	}

	public String getLogin()
	{
		return login;
	}

	public VoiceAccount setLogin( String login )
	{
		this.login = login;
		return this;
	}

	public String getPassword()
	{
		return password;
	}

	public VoiceAccount setPassword( String password )
	{
		this.password = password;
		return this;
	}

	public String getComment()
	{
		return comment;
	}

	public VoiceAccount setComment( String comment )
	{
		this.comment = comment;
		return this;
	}
}
