/*
 * Plain holder for one row of a number resource's usage history, as NumberResourceUseManager reads
 * and writes it; it does no checks of its own.
 */
package seltevo.billing.server.admin.resource.bean;

import java.util.Date;

/**
 * Использование номерного ресурса: договором (contractId больше 0) в период [dateFrom, dateTo]
 * и/или резерв до dateReserve с комментарием пользователя userId.
 */
public class NumberResourceUse
{
	private int resourceId;
	/**
	 * Read from column cid; JDBC getInt returns 0 for a NULL cell, so a row without a contract
	 * reads as 0.
	 */
	private int contractId;
	/**
	 * This date and the two below are null when their column is NULL in the row.
	 */
	private Date dateFrom;
	private Date dateTo;
	private Date dateReserve;
	private String comment;
	private int userId;

	public int getResourceId()
	{
		return resourceId;
	}

	public void setResourceId( int resourceId )
	{
		this.resourceId = resourceId;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
	}

	public Date getDateTo()
	{
		return dateTo;
	}

	public void setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
	}

	public Date getDateReserve()
	{
		return dateReserve;
	}

	public void setDateReserve( Date dateReserve )
	{
		this.dateReserve = dateReserve;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}
}
