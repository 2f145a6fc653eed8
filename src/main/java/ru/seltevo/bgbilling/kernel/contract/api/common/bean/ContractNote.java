/*
 * One note attached to a contract: who wrote it and when, its text, and whether it is visible. The
 * inherited title holds the subject, and every setter returns the note for chaining.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.time.LocalDateTime;

import ru.seltevo.common.model.IdTitle;

/**
 * Примечание к договору (таблица contract_comment); название - тема примечания.
 */
public class ContractNote
	extends IdTitle
{
	/**
	 * The owning contract's id; 0 until set.
	 */
	private int contractId;
	/**
	 * A LocalDateTime with no zone or offset, so the time is read in whatever zone the reader
	 * assumes.
	 */
	private LocalDateTime dateTime;
	/**
	 * Id of the user linked to the note; 0 until set.
	 */
	private int userId;
	private String comment;
	/** Примечание видно абоненту. */
	private boolean visible;

	@Override
	public ContractNote setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public ContractNote setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}

	public int getContractId()
	{
		return contractId;
	}

	public ContractNote setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public LocalDateTime getDateTime()
	{
		return dateTime;
	}

	public ContractNote setDateTime( LocalDateTime dateTime )
	{
		this.dateTime = dateTime;
		return this;
	}

	public int getUserId()
	{
		return userId;
	}

	public ContractNote setUserId( int userId )
	{
		this.userId = userId;
		return this;
	}

	public String getComment()
	{
		return comment;
	}

	public ContractNote setComment( String comment )
	{
		this.comment = comment;
		return this;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public ContractNote setVisible( boolean visible )
	{
		this.visible = visible;
		return this;
	}
}
