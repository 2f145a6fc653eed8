/*
 * Holds the criteria for listing contracts. A fresh object has contractId 0, faceType -1 and
 * groupMask 0, which are the 'any' values named in the field comments, and its three boolean show
 * flags are false. Setters return the same object for chaining.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

/**
 * Фильтры списка договоров.
 */
public class ContractFilters
{
	/** Код договора; 0 - любой. */
	private int contractId;
	/** Название (подстрока или регулярное выражение). */
	private String title;
	/** Комментарий (подстрока или регулярное выражение). */
	private String comment;
	/** Тип лица: 0 - физическое, 1 - юридическое, -1 - любое. */
	private int faceType = -1;
	/** Маска групп; 0 - без отбора по группам. */
	private long groupMask;
	/** Показывать субдоговоры. */
	private boolean subContracts;
	/** Показывать закрытые договоры. */
	private boolean closed;
	/** Показывать скрытые договоры. */
	private boolean hidden;

	public int getContractId()
	{
		return contractId;
	}

	public ContractFilters setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public String getTitle()
	{
		return title;
	}

	public ContractFilters setTitle( String title )
	{
		this.title = title;
		return this;
	}

	public String getComment()
	{
		return comment;
	}

	public ContractFilters setComment( String comment )
	{
		this.comment = comment;
		return this;
	}

	public int getFaceType()
	{
		return faceType;
	}

	/**
	 * Any int is stored; values other than -1, 0 and 1 are not rejected.
	 */
	public ContractFilters setFaceType( int faceType )
	{
		this.faceType = faceType;
		return this;
	}

	public long getGroupMask()
	{
		return groupMask;
	}

	/**
	 * Bit n stands for group n, since a ContractGroup id is its bit number. For example, groups 0
	 * and 3 give the mask 1 | 8 = 9.
	 */
	public ContractFilters setGroupMask( long groupMask )
	{
		this.groupMask = groupMask;
		return this;
	}

	public boolean isSubContracts()
	{
		return subContracts;
	}

	public ContractFilters setSubContracts( boolean subContracts )
	{
		this.subContracts = subContracts;
		return this;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public ContractFilters setClosed( boolean closed )
	{
		this.closed = closed;
		return this;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public ContractFilters setHidden( boolean hidden )
	{
		this.hidden = hidden;
		return this;
	}
}
