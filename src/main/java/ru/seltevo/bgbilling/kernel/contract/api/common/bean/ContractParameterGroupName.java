package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Группа параметров договора: код и название (строка таблицы contract_parameter_group_name).
 */
public class ContractParameterGroupName
	extends IdTitle
{
	/**
	 * Adds nothing to IdTitle except setters that return this type for chaining.
	 */
	@Override
	public ContractParameterGroupName setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public ContractParameterGroupName setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}
}
