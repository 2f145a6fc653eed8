/*
 * Describes one contract group with its flags and comment. Its id doubles as a bit position in a
 * long group mask.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Группа договоров. Код группы - номер её бита в маске групп договора (0-63).
 */
public class ContractGroup
	extends IdTitle
{
	private boolean enabled;
	private boolean editable;
	private String comment;

	/**
	 * No range check here. Ids 0 to 63 fit a long mask: group 5 is bit 1L << 5 = 32, and group 63
	 * is the sign bit.
	 */
	@Override
	public ContractGroup setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public ContractGroup setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public ContractGroup setEnabled( boolean enabled )
	{
		this.enabled = enabled;
		return this;
	}

	public boolean isEditable()
	{
		return editable;
	}

	public ContractGroup setEditable( boolean editable )
	{
		this.editable = editable;
		return this;
	}

	public String getComment()
	{
		return comment;
	}

	public ContractGroup setComment( String comment )
	{
		this.comment = comment;
		return this;
	}
}
