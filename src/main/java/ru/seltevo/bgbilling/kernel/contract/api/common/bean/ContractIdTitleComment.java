/*
 * A light bean carrying only a contract's id, title and comment. The overrides keep setter chains
 * typed as this class.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Код, название и комментарий договора.
 */
public class ContractIdTitleComment
	extends IdTitle
{
	private String comment;

	/**
	 * Narrows the return type so that setComment can follow in one chain.
	 */
	@Override
	public ContractIdTitleComment setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public ContractIdTitleComment setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}

	public String getComment()
	{
		return comment;
	}

	public ContractIdTitleComment setComment( String comment )
	{
		this.comment = comment;
		return this;
	}
}
