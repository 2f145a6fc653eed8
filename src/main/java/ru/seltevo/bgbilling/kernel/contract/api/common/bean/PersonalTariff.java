package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Персональный тариф договора.
 */
public class PersonalTariff
	extends IdTitle
{
	@Override
	public PersonalTariff setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public PersonalTariff setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}
}
