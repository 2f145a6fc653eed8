/*
 * Carries one contract found by a search: code, title, comment, its period and the matched
 * parameter value. Setters return this so a result row can be filled in one chained expression,
 * and every field starts at 0 or null.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.dto;

import ru.seltevo.common.model.Period;

/**
 * Договор в результате поиска.
 */
public class ContractSearchDto
{
	private int contractId;
	private String contractTitle;
	private String contractComment;
	/**
	 * Stored by reference, not copied.
	 */
	private Period period;
	/** Найденное значение параметра. */
	private String searchValue;

	public int getContractId()
	{
		return contractId;
	}

	public ContractSearchDto setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public String getContractTitle()
	{
		return contractTitle;
	}

	public ContractSearchDto setContractTitle( String contractTitle )
	{
		this.contractTitle = contractTitle;
		return this;
	}

	public String getContractComment()
	{
		return contractComment;
	}

	public ContractSearchDto setContractComment( String contractComment )
	{
		this.contractComment = contractComment;
		return this;
	}

	public Period getPeriod()
	{
		return period;
	}

	public ContractSearchDto setPeriod( Period period )
	{
		this.period = period;
		return this;
	}

	public String getSearchValue()
	{
		return searchValue;
	}

	public ContractSearchDto setSearchValue( String searchValue )
	{
		this.searchValue = searchValue;
		return this;
	}
}
