/*
 * Status of a contract over a date period, with the code of the user who set it and a comment;
 * setters return this for chaining. fromJson builds one from a JSON object and turns each
 * yyyy-MM-dd string into a Date at local midnight.
 */
package ru.seltevo.bgbilling.kernel.contract.status.common.bean;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.json.JSONObject;

import ru.seltevo.common.model.Id;

/**
 * Статус договора на период.
 */
public class ContractStatus
	extends Id
{
	private int contractId;
	/** Код статуса. */
	private int status;
	private Date dateFrom;
	/** Окончание периода; null - бессрочно. */
	private Date dateTo;
	private String comment;
	/** Пользователь, установивший статус. */
	private int userId;

	public int getContractId()
	{
		return contractId;
	}

	public ContractStatus setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public int getStatus()
	{
		return status;
	}

	public ContractStatus setStatus( int status )
	{
		this.status = status;
		return this;
	}

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public ContractStatus setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
		return this;
	}

	public Date getDateTo()
	{
		return dateTo;
	}

	public ContractStatus setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
		return this;
	}

	public String getComment()
	{
		return comment;
	}

	public ContractStatus setComment( String comment )
	{
		this.comment = comment;
		return this;
	}

	public int getUserId()
	{
		return userId;
	}

	public ContractStatus setUserId( int userId )
	{
		this.userId = userId;
		return this;
	}

	/**
	 * Статус из JSON отложенной задачи: contractId, status, comment и даты dateFrom, dateTo в виде
	 * yyyy-MM-dd (нет даты - null).
	 */
	public static ContractStatus fromJson( JSONObject json )
	{
		// optInt yields 0 and optString an empty string for missing keys, so a missing date
		// becomes null through toDate and a missing comment becomes an empty string, not null. The
		// id and userId keep their defaults.
		return new ContractStatus()
			.setContractId( json.optInt( "contractId" ) )
			.setStatus( json.optInt( "status" ) )
			.setDateFrom( toDate( json.optString( "dateFrom" ) ) )
			.setDateTo( toDate( json.optString( "dateTo" ) ) )
			.setComment( json.optString( "comment" ) );
	}

	/**
	 * Empty or whitespace-only input gives null. Any other value is parsed as an ISO date and
	 * taken at the start of that day in the JVM default zone. A malformed string makes
	 * LocalDate.parse throw DateTimeParseException.
	 */
	private static Date toDate( String value )
	{
		return value.isBlank() ? null : Date.from( LocalDate.parse( value ).atStartOfDay( ZoneId.systemDefault() ).toInstant() );
	}
}
