/*
 * Carries one named numbering used in contract titles: the id and title from IdTitle, the last
 * number issued, the digit count and a free comment. Every setter returns the same instance so
 * calls can be chained, and the overrides of setId and setTitle only narrow the return type to
 * this class.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Именованная нумерация для названий договоров (таблица contract_pattern_named_numbers).
 */
public class ContractPatternNamedNumber
	extends IdTitle
{
	/** Последний выданный номер. */
	private int index;
	/** Количество знаков номера. */
	private int countNumber;
	private String comment;

	@Override
	public ContractPatternNamedNumber setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public ContractPatternNamedNumber setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}

	public int getIndex()
	{
		return index;
	}

	/**
	 * Stores the value as given; nothing here checks it against countNumber or against the last
	 * value.
	 */
	public ContractPatternNamedNumber setIndex( int index )
	{
		this.index = index;
		return this;
	}

	public int getCountNumber()
	{
		return countNumber;
	}

	public ContractPatternNamedNumber setCountNumber( int countNumber )
	{
		this.countNumber = countNumber;
		return this;
	}

	public String getComment()
	{
		return comment;
	}

	public ContractPatternNamedNumber setComment( String comment )
	{
		this.comment = comment;
		return this;
	}
}
