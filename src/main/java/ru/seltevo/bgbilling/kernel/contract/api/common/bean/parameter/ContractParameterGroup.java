/*
 * Specializes EntitySpec for contract parameter groups without adding state. Its three overrides
 * only call the EntitySpec setter and return this typed as ContractParameterGroup, so chained
 * calls such as new ContractParameterGroup().setId(2).setTitle(t) keep the subclass type.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

import java.util.List;

import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;

/**
 * Группа параметров договора: набор параметров, которые заполняются у договоров группы.
 */
public class ContractParameterGroup
	extends EntitySpec
{
	@Override
	public ContractParameterGroup setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public ContractParameterGroup setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}

	@Override
	public ContractParameterGroup setAttributeList( List<? extends AbstractSpecAttr> attributeList )
	{
		super.setAttributeList( attributeList );
		return this;
	}
}
